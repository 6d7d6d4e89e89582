/*
 * Builds a status report for the company document list of one site. executeImpl fetches the site's
 * company document nodes and groups them by review status through reportsService. It then adds two
 * rows counted over the same nodes: drafts past their document due date, and documents in company
 * review past their review due date. The rows go under "result" and the CSV labels under
 * "csv_headings". The overrides give AbstractGroupByReport the type and the grouping property, and
 * give the review due date as its due-date property.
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

public class ReportCompanyDocumentWebScript extends AbstractGroupByReport {
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		// The "site" template variable from the matched URL selects the site.
		String siteName = templateVars.get("site");

		List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteName, LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST, null);
			
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		interestingProperties.put("status", LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);

		Map<String, Map<String, Serializable>> resultMap = reportsService.getGroupedResultsList(resultsNodeRefs,
				Collections.singletonList(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS), interestingProperties,
				null);

		// Both extra rows reuse resultsNodeRefs, so they count within the same nodes that were
		// grouped above.
		resultMap.put("documentOverdue", documentOverdue(resultsNodeRefs));

		resultMap.put("reviewOverdue", reviewOverdue(resultsNodeRefs));
		
		result.put("result", resultMap);
		
		// LinkedHashMap keeps the CSV column order as status then count; the values are message
		// keys.
		HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>();
		csvHeadings.put("status", "page.reports.column.status.label");
		csvHeadings.put("count", "page.reports.column.count.label");
		result.put("csv_headings", csvHeadings);
		return result;
	}


	/**
	 * True only when the date is set and strictly before the current time; a missing date is never
	 * due.
	 */
	private boolean isDue(NodeRef item, QName dateProp) {
		Date dueDate = (Date)nodeService.getProperty(item, dateProp);
		return dueDate != null && dueDate.before(new Date());
	}

	/**
	 * Counts documents in COMPANY_REVIEW whose review due date has passed, and returns one
	 * labelled row; an empty list gives 0.
	 */
	private Map<String, Serializable> reviewOverdue(List<NodeRef> nodeRefs) {
		Map<String, Serializable> map = new HashMap<>();
		int count = 0;
		for (NodeRef item : nodeRefs) {
			// Compares the stored status with the review value; a document with no review status
			// is not counted.
			boolean inReview = LyseModel.CompanysDocumentReviewStatus.COMPANY_REVIEW.getValue()
					.equals(nodeService.getProperty(item, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

			if (inReview && isDue(item, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE)) {
				count++;
			}
		}
		// This label key is shared with the civil contractor document report, so both reports show
		// the same text.
		map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.reviewOverdue.label"));
		map.put("count", count);
		return map;
	}

	/**
	 * Counts DRAFT documents whose document due date has passed. Example: one draft due yesterday
	 * and one in review due yesterday give a count of 1.
	 */
	private Map<String, Serializable> documentOverdue(List<NodeRef> nodeRefs) {
		Map<String, Serializable> map = new HashMap<>();
		int count = 0;
		for (NodeRef item : nodeRefs) {
			boolean inReview = LyseModel.CompanysDocumentReviewStatus.DRAFT.getValue()
					.equals(nodeService.getProperty(item, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

			if (inReview && isDue(item, LyseModel.PROP_COMPANY_DOCUMENT_DUE_DATE)) {
				count++;
			}
		}
		map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.documentOverdue.label"));
		map.put("count", count);
		return map;
	}

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);
	}

	@Override
	protected HashMap<String, QName> getInterestingProperties() {
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		interestingProperties.put("status", LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);
		return interestingProperties;
	}

	/**
	 * The base report gets the review due date, while the draft row in executeImpl checks the
	 * document due date.
	 */
	@Override
	protected QName getDueDateProperty() {
		return LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE;
	}
}
