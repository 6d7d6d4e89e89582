/*
 * Builds the site report for contract list items by the same steps as the CDL report. It finds all
 * items of the contract list type in the site, groups them by review status through the reports
 * service, and adds rows counting overdue drafts and overdue company reviews. executeImpl is
 * overridden here and builds its search and grouping inline. The hook methods below hand the same
 * type, grouping property, column map and due-date property to the base class. The services used
 * are fields inherited from AbstractGroupByReport.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class ReportContractsReportWebScript extends AbstractGroupByReport
{
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        Map<String, Object> result = new HashMap<String, Object>();

        final Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String siteName = templateVars.get("site");
        siteService.getSite(siteName);
        // The search uses the contract list type, while the grouping and both counters read the
        // CDL review status and date properties.
        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteName, LyseDatalistModel.TYPE_CONTRACT_LIST, null);
        
        HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
        interestingProperties.put("status", LyseModel.PROP_CDL_REVIEW_STATUS);

        // Each row is keyed by its review status value, and the "status" column is filled from the
        // same property.
        Map<String, Map<String, Serializable>> resultMap = reportsService.getGroupedResultsList(resultsNodeRefs, Collections.singletonList(LyseModel.PROP_CDL_REVIEW_STATUS), interestingProperties, null);
        // Added after grouping, so each put replaces any group already stored under that key.
        resultMap.put("documentOverdue", documentOverdue(resultsNodeRefs));
        resultMap.put("reviewOverdue", reviewOverdue(resultsNodeRefs));

        result.put("result", resultMap);

        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>();
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
    }

    /**
     * True only when dateProp has a value strictly before the current time; a null date is never
     * due. An item due one minute ago counts, and one due later today does not.
     */
    private boolean isDue(NodeRef item, QName dateProp)
    {
        Date dueDate = (Date) nodeService.getProperty(item, dateProp);
        return (dueDate != null && dueDate.before(new Date()));
    }

    /**
     * Counts company-review items past their review due date and returns a row with a localised
     * "status" label and an integer "count".
     */
    private Map<String, Serializable> reviewOverdue(List<NodeRef> nodeRefs)
    {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        int count = 0;
        for (NodeRef item : nodeRefs)
        {
            // A missing review status simply does not match, since equals is called on the status constant.
            boolean inReview = LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue().equals(nodeService.getProperty(item, LyseModel.PROP_CDL_REVIEW_STATUS));
            if (inReview && isDue(item, LyseModel.PROP_CDL_REVIEW_DUE_DATE))
                count++;
        }

        map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.reviewOverdue.label"));
        map.put("count", count);
        return map;
    }

    /**
     * Counts draft items whose CDL due date has passed, in the same row shape as reviewOverdue.
     */
    private Map<String, Serializable> documentOverdue(List<NodeRef> nodeRefs)
    {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        int count = 0;
        for (NodeRef item : nodeRefs)
        {
            // equals is called on the constant, so an item with no status is skipped instead of
            // throwing.
            boolean inReview = LyseModel.CdlReviewStatus.DRAFT.getValue().equals(nodeService.getProperty(item, LyseModel.PROP_CDL_REVIEW_STATUS));
            if (inReview && isDue(item, LyseModel.PROP_CDL_DUE_DATE))
                count++;
        }
        map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.documentOverdue.label"));
        map.put("count", count);
        return map;
    }

    /**
     * Returns the same type that the inline search in executeImpl uses.
     */
    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_CONTRACT_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseModel.PROP_CDL_REVIEW_STATUS);
    }

    @Override
    protected HashMap<String, QName> getInterestingProperties()
    {
        HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
        interestingProperties.put("status", LyseModel.PROP_CDL_REVIEW_STATUS);
        return interestingProperties;
    }

    /**
     * Matches the date that documentOverdue checks, not the review due date.
     */
    @Override
    protected QName getDueDateProperty()
    {
        return LyseModel.PROP_CDL_DUE_DATE;
    }
}
