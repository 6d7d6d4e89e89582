/*
 * Report on civil contract document list items. It groups them by CDL review status and adds two
 * overdue rows of its own in place of the base class's single workflow-based one. documentOverdue
 * counts draft items past their document due date, and reviewOverdue counts items in company
 * review past their review due date. Rows are not put through the enum sort, so they keep the
 * map's own order.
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

public class CivilContractsReport extends AbstractGroupByReport {
	/**
	 * Replaces the base executeImpl entirely, so TASK_ORDERING sorting and the base overdue row do
	 * not apply here.
	 */
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();

        String siteName = templateVars.get("site");
        siteService.getSite(siteName);

        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteName, LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST, null);

        HashMap<String, QName> interestingProperties = new HashMap<>();
        interestingProperties.put("status", LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        
        // Uses the grouped list, not the expanded one, with no summarised properties. The two
        // overdue rows are added to the same map, so "documentOverdue" and "reviewOverdue" are
        // just two more rows beside the status groups.
        Map<String, Map<String, Serializable>> resultMap = reportsService.getGroupedResultsList(resultsNodeRefs, Collections.singletonList(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS), interestingProperties, null);
        resultMap.put("documentOverdue", documentOverdue(resultsNodeRefs));
        resultMap.put("reviewOverdue", reviewOverdue(resultsNodeRefs));
        

        result.put("result", resultMap);

        HashMap<String, String> csvHeadings = new LinkedHashMap<>();
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
	}

	/**
	 * True only for a non-null date before the current time; for example, a due date of yesterday
	 * gives true, and a missing date gives false.
	 */
	private boolean isDue(NodeRef item, QName dateProp) {
		Date dueDate = (Date) nodeService.getProperty(item, dateProp);
		return dueDate != null && dueDate.before(new Date());
	}

	/**
	 * Gives a row shaped like a group row, with "status" holding a localised label and "count"
	 * holding the number, so the template and the CSV treat it like any other row.
	 */
	private Map<String, Serializable> reviewOverdue(List<NodeRef> nodeRefs) {
	    Map<String, Serializable> map = new HashMap<>();
		int count = 0;

        for (NodeRef item : nodeRefs) {
            // Items with no review status are not counted.
            boolean inReview = LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue().equals(nodeService.getProperty(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
            if (inReview && isDue(item, LyseModel.PROP_CIVIL_CDL_REVIEW_DUE_DATE)){
                count++;
            }
        }

        map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.reviewOverdue.label"));
        map.put("count", count);

        return map;
	}

	/**
	 * Same row shape as reviewOverdue, but it tests DRAFT status against the document due date
	 * rather than the review due date.
	 */
	private Map<String, Serializable> documentOverdue(List<NodeRef> nodeRefs) {
	    Map<String, Serializable> map = new HashMap<>();
        int count = 0;

        for (NodeRef item : nodeRefs) {
            // Despite the variable name, this tests for DRAFT status; a missing status is not
            // counted, as above.
            boolean inReview = LyseModel.CivilCdlReviewStatus.DRAFT.getValue().equals(nodeService.getProperty(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
            if (inReview && isDue(item, LyseModel.PROP_CIVIL_CDL_DUE_DATE)){
                count++;
            }
        }

        map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.documentOverdue.label"));
        map.put("count", count);

        return map;
    }

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
	}

	/**
	 * The return type narrows the base method's Map to HashMap; it holds the same "status" mapping
	 * that executeImpl builds for itself.
	 */
	@Override
	protected HashMap<String, QName> getInterestingProperties() {
	    HashMap<String, QName> interestingProperties = new HashMap<>();
		interestingProperties.put("status", LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
		return interestingProperties;
	}

	/**
	 * Points isOverdue in the base class at the CDL document due date instead of the HSE default.
	 */
	@Override
	protected QName getDueDateProperty() {
		return LyseModel.PROP_CIVIL_CDL_DUE_DATE;
	}	
}
