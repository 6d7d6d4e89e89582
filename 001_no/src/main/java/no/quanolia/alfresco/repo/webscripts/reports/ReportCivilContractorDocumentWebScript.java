/*
 * Builds a status report for the civil contractor document list of one site. executeImpl fetches
 * the site's contractor document nodes once and groups them by review status through
 * reportsService. It then adds two rows that it counts directly over the same nodes: drafts past
 * their document due date, and documents in company review past their review due date. The model
 * holds these rows under "result" and the CSV column labels under "csv_headings". The overrides at
 * the end give AbstractGroupByReport the type, the grouping property, the status key, a due-date
 * property and an ignore entry.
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

public class ReportCivilContractorDocumentWebScript extends AbstractGroupByReport {
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The "site" template variable from the matched URL names the site whose list is reported.
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String siteName = templateVars.get("site");

		siteService.getSite(siteName);
		
		List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteName, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT, null);
			
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		interestingProperties.put("status", LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);

		Map<String, Map<String, Serializable>> resultMap = reportsService.getGroupedResultsList(resultsNodeRefs,
				Collections.singletonList(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS), interestingProperties,
				null);

		// Both extra rows are counted over resultsNodeRefs, the same nodes that were grouped, and
		// each row has the same status/count shape that the CSV headings describe.
		resultMap.put("documentOverdue", documentOverdue(resultsNodeRefs));

		resultMap.put("reviewOverdue", reviewOverdue(resultsNodeRefs));
		
		result.put("result", resultMap);
		
		// LinkedHashMap keeps insertion order, so the CSV columns come out as status then count.
		// The values are message keys, not translated text.
		HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>();
		csvHeadings.put("status", "page.reports.column.status.label");
		csvHeadings.put("count", "page.reports.column.count.label");
		result.put("csv_headings", csvHeadings);
		return result;
	}


	/**
	 * True only when the date property is set and strictly earlier than the current time, so a
	 * missing date never counts as due. Example: a date of yesterday gives true, and no date gives
	 * false.
	 */
	private boolean isDue(NodeRef item, QName dateProp) {
		Date dueDate = (Date)nodeService.getProperty(item, dateProp);
		return dueDate != null && dueDate.before(new Date());
	}

	/**
	 * Counts the items whose review status is COMPANY_REVIEW and whose review due date has passed.
	 * It returns them as one row with a localized label and the count; an empty list gives a count
	 * of 0.
	 */
	private Map<String, Serializable> reviewOverdue(List<NodeRef> nodeRefs) {
		Map<String, Serializable> map = new HashMap<>();
		int count = 0;
		for (NodeRef item : nodeRefs) {
			// Compares against the stored status; an item with no review status is not counted.
			boolean inReview = LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue()
					.equals(nodeService.getProperty(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));

			if (inReview && isDue(item, LyseModel.PROP_CIVIL_CDL_REVIEW_DUE_DATE)) {
				count++;
			}
		}
		map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.reviewOverdue.label"));
		map.put("count", count);
		return map;
	}

	/**
	 * Counts the items still in DRAFT status whose document due date, not the review due date, has
	 * passed. Example: two drafts due last week and one draft with no date give a count of 2.
	 */
	private Map<String, Serializable> documentOverdue(List<NodeRef> nodeRefs) {
		Map<String, Serializable> map = new HashMap<>();
		int count = 0;
		for (NodeRef item : nodeRefs) {
			// The flag is true only for DRAFT. A null status compares unequal, so that item is
			// skipped.
			boolean inReview = LyseModel.CivilCdlReviewStatus.DRAFT.getValue()
					.equals(nodeService.getProperty(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));

			if (inReview && isDue(item, LyseModel.PROP_CIVIL_CDL_DUE_DATE)) {
				count++;
			}
		}
		map.put("status", I18NUtil.getMessage("page.reports.datatable.cdl.status.documentOverdue.label"));
		map.put("count", count);
		return map;
	}

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
	}

	@Override
	protected HashMap<String, QName> getInterestingProperties() {
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		interestingProperties.put("status", LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
		return interestingProperties;
	}

	/**
	 * The base report gets the document due date, the same date the draft row checks.
	 */
	@Override
	protected QName getDueDateProperty() {
		return LyseModel.PROP_CIVIL_CDL_DUE_DATE;
	}

	@Override
	protected HashMap<String, QName> getIgnoreValues() {
		// Maps the literal key "draft" to the review-status property.
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		interestingProperties.put("draft", LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
		return interestingProperties;
	}
}
