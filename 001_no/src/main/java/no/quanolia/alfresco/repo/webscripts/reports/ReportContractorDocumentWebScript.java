/*
 * Builds the site report for CDL list items. executeImpl finds every item of that type in the site
 * named by the "site" template variable and asks the reports service to count them grouped by
 * review status. It then adds two rows counting overdue items. Both overdue counters walk the same
 * node list and share isDue, which reads a date property and compares it with the current time.
 * The returned model holds the grouped rows under "result" and ordered CSV column headings under
 * "csv_headings". The three services are injected through setters, and executeImpl calls all of
 * them, so they must be set before the first request.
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
import no.quanolia.alfresco.repo.service.ReportsService;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Returns data for the report datatables on the Reports page.
 */

public class ReportContractorDocumentWebScript extends DeclarativeWebScript
{


    /**
     * Injected through setSiteService; the site lookup in executeImpl is its one use here.
     */
    private SiteService siteService;
    /**
     * Supplies both the type search and the grouping of results into status rows.
     */
    private ReportsService reportsService;
    /**
     * Reads the status and date properties of each item in the overdue counters.
     */
    private NodeService nodeService;


    /**
     * True only when the item has a value for dateProp and that date lies strictly before now, so
     * a missing date is never due. For example, a due date of yesterday gives true and one of
     * tomorrow gives false. The cast requires dateProp to hold a Date.
     */
    private boolean isDue(NodeRef item, QName dateProp)
    {
        Date dueDate = (Date) nodeService.getProperty(item, dateProp);
        return (dueDate != null && dueDate.before(new Date()));
    }

    /**
     * Counts items in company review whose review due date has passed. It returns a row shaped
     * like the grouped rows, with a localised "status" label and an integer "count".
     */
    private Map<String, Serializable> reviewOverdue(List<NodeRef> nodeRefs)
    {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        int count = 0;
        for (NodeRef item : nodeRefs)
        {
            // An item with no review status is simply not counted.
            boolean inReview = LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue().equals(nodeService.getProperty(item, LyseModel.PROP_CDL_REVIEW_STATUS));
            // isDue runs only for items in company review, so other items need no date lookup.
            if (inReview && isDue(item, LyseModel.PROP_CDL_REVIEW_DUE_DATE))
                count++;
        }

        map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.reviewOverdue.label"));
        map.put("count", count);
        return map;
    }

    /**
     * Same row shape as reviewOverdue, but counts draft items whose main CDL due date, not the
     * review due date, has passed.
     */
    private Map<String, Serializable> documentOverdue(List<NodeRef> nodeRefs)
    {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        int count = 0;
        for (NodeRef item : nodeRefs)
        {
            // Calling equals on the constant means an item without a status gives false instead of
            // throwing.
            boolean inReview = LyseModel.CdlReviewStatus.DRAFT.getValue().equals(nodeService.getProperty(item, LyseModel.PROP_CDL_REVIEW_STATUS));
            if (inReview && isDue(item, LyseModel.PROP_CDL_DUE_DATE))
                count++;
        }
        map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.documentOverdue.label"));
        map.put("count", count);
        return map;
    }

    @Override
    protected  Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache){

        Map<String, Object> result = new HashMap<String, Object>();

        final Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String siteName = templateVars.get("site");
        siteService.getSite(siteName);
        // Collects every CDL list item in the site. The overdue counters below reuse this same
        // list, so the grouped totals and the overdue counts come from one set of nodes.
        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteName, LyseDatalistModel.TYPE_CDL_LIST, null);

        HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
        interestingProperties.put("status", LyseModel.PROP_CDL_REVIEW_STATUS);

        // Groups by review status alone. interestingProperties maps the output column "status" to
        // that property, which is why the overdue rows also use a "status" key.
        Map<String, Map<String, Serializable>> resultMap = reportsService.getGroupedResultsList(resultsNodeRefs, Collections.singletonList(LyseModel.PROP_CDL_REVIEW_STATUS), interestingProperties, null);
        // These rows are added after grouping, and put replaces any group already stored under the
        // same key.
        resultMap.put("documentOverdue", documentOverdue(resultsNodeRefs));
        resultMap.put("reviewOverdue", reviewOverdue(resultsNodeRefs));

        result.put("result", resultMap);

        // The LinkedHashMap keeps status before count, which fixes the CSV column order; the
        // values are message keys.
        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>();
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;

    }

    /**
     * @param siteService the siteService to set
     */
    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }


    /**
     * @param reportsService the reportsService to set
     */
    public void setReportsService(ReportsService reportsService)
    {
        this.reportsService = reportsService;
    }


    /**
     * @param nodeService the nodeService to set
     */
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

}
