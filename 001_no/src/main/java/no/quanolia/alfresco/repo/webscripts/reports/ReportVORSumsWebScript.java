/*
 * Reports cost totals for variation order items of one site. ReportsService fetches the items,
 * groups them by VOR status and is asked to total their NOK and EUR cost consequences. This class
 * then folds the group rows whose status is one of six listed VOR/VO states into a single
 * "vorandvo" row with summed count and costs. Only that summed row reaches the template under
 * "result", together with CSV headings and the message-key prefix and suffix used to label it. Six
 * services are injected by setter and checked in afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.ReportsService;

import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class ReportVORSumsWebScript extends DeclarativeWebScript implements
		InitializingBean {

	private static final Logger LOG = Logger
			.getLogger(ReportVORSumsWebScript.class);

	private SearchService searchService;
	private NodeService nodeService;
	private Repository repositoryHelper;
	private SiteService siteService;
	private NamespaceService namespaceService;
	private ReportsService reportsService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(ReportVORSumsWebScript.class.getName() + ".executeImpl");
		}

		// prepare outermost result from model
		Map<String, Object> result = new HashMap<String, Object>(3);
		// Starts empty and receives only the summed row; the per-status rows stay in
		// tempResultList.
		Map<String, Map<String, Serializable>> resultList = new HashMap<String, Map<String, Serializable>>();

		// get template variables
		Map<String, String> templateVars = req.getServiceMatch()
				.getTemplateVars();
		String site_shortname = templateVars.get("site");

		SiteInfo site_info = this.siteService.getSite(site_shortname);
		// getSite returns null for an unknown short name, and getTitle would then throw.
		LOG.debug("Site: " + site_info.getTitle());

		// Get data
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>(
				1);
		interestingProperties.put("status", LyseDatalistModel.PROP_VOR_STATUS);

		List<NodeRef> resultsNodeRefs = this.reportsService
				.getSearchResultNodeRefs(site_shortname,
						LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM,
						null);

		ArrayList<QName> groupByKeys = new ArrayList<QName>();
		groupByKeys.add(LyseDatalistModel.PROP_VOR_STATUS);

		// These keys name the total fields read back from each group row in the loop below.
		HashMap<String, QName> summarizeProperties = new HashMap<String, QName>(
				2);
		summarizeProperties.put("consequence_nok",
				LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK);
		summarizeProperties.put("consequence_eur",
				LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR);

		// Get vor data
		Map<String, Map<String, Serializable>> tempResultList = this.reportsService
				.getGroupedResultsList(resultsNodeRefs, groupByKeys,
						interestingProperties, summarizeProperties);

		// Result row summing VOR and VO
		Map<String, Serializable> vorSummarized = new HashMap<String, Serializable>(
				4);

		// Counters start as Integer 0 and Long 0L because the loop casts "count" to Integer and
		// the cost fields to Long; other boxed types would raise ClassCastException.
		vorSummarized.put("sumlabel", "vorandvosums");
		vorSummarized.put("count", 0);
		vorSummarized.put("consequence_eur", 0l);
		vorSummarized.put("consequence_nok", 0l);

		// Group rows whose status maps to one of these six values are added into the sum; all
		// other statuses are left out.
		List<LyseWorkflowModel.VariationOrderStatus> statuses = Arrays.asList(

				LyseWorkflowModel.VariationOrderStatus.VOR, //
				LyseWorkflowModel.VariationOrderStatus.VOR_RETURNED, //
				LyseWorkflowModel.VariationOrderStatus.VO, //
				LyseWorkflowModel.VariationOrderStatus.VO_RETURNED, //
				LyseWorkflowModel.VariationOrderStatus.VO_CONTRASIGNED, //
				LyseWorkflowModel.VariationOrderStatus.VO_CLOSED

		);

		LOG.trace("Looping through resultList");
		// Looping through resultList to find the correct categories
		for (Map<String, Serializable> resultListRow : tempResultList.values()) {

			// Each group row carries a "nodeRef"; that node's status property is read to classify
			// the whole row.
			NodeRef nodeRef = (NodeRef) resultListRow.get("nodeRef");

			String rowStatus = (String) nodeService.getProperty(nodeRef,
					LyseDatalistModel.PROP_VOR_STATUS);

			LOG.trace("status: " + rowStatus);

			// Converts the stored string to the enum so it can be matched against the list above.
			LyseWorkflowModel.VariationOrderStatus vorStatus = LyseWorkflowModel.VariationOrderStatus
					.forValue(rowStatus);
			LOG.trace(statuses.contains(vorStatus));

			// If the status is listed in the statuses list, sum it to
			// vorandovosum result
			if (statuses.contains(vorStatus)) {

				LOG.trace("Adding this to the sum, status of this row: "
						+ rowStatus);

				// Adding to count
				int rowCount = (Integer) resultListRow.get("count");
				int summerizedCount = (Integer) vorSummarized.get("count");
				vorSummarized.put("count", summerizedCount + rowCount);

				// Adding to consequence_nok
				Long rowConsequenceNok = (Long) resultListRow
						.get("consequence_nok");
				Long summerizedRowConsequenceNok = (Long) vorSummarized
						.get("consequence_nok");
				// A row without a total adds 0 instead of failing on unboxing null.
				vorSummarized.put("consequence_nok",
						(rowConsequenceNok != null ? rowConsequenceNok : 0)
								+ summerizedRowConsequenceNok);

				// Adding to consequence_eur
				Long rowConsequenceEur = (Long) resultListRow
						.get("consequence_eur");
				Long summerizedRowConsequenceEur = (Long) vorSummarized
						.get("consequence_eur");
				vorSummarized.put("consequence_eur",
						(rowConsequenceEur != null ? rowConsequenceEur : 0)
								+ summerizedRowConsequenceEur);

			}
		}
		// Stored under "vorandvo" as the only entry of the result map.
		resultList.put("vorandvo", vorSummarized);
		result.put("result", resultList);

		// Insertion order fixes the CSV columns as label, NOK, EUR, count; the values are message
		// keys.
		HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(
				4);
		csvHeadings.put("sumlabel", "page.reports.column.sumlabel.label");
		csvHeadings.put("consequence_nok",
				"page.reports.column.consequence_nok.label");
		csvHeadings.put("consequence_eur",
				"page.reports.column.consequence_eur.label");
		csvHeadings.put("count", "page.reports.column.count.label");
		result.put("csv_headings", csvHeadings);

		HashMap<String, HashMap<String, String>> messageFormaterStrings = new HashMap<String, HashMap<String, String>>(
				1);
		HashMap<String, String> sumlabelTranslationStrings = new HashMap<String, String>(
				2);
		// Around the row's sumlabel value "vorandvosums", this prefix and the suffix below form
		// page.reports.datatable.vorandvosums.sumlabel; the webscript passes them on unresolved.
		sumlabelTranslationStrings.put("prefix",
				"page.reports.datatable.");
		sumlabelTranslationStrings.put("suffix",
				".sumlabel");
		messageFormaterStrings.put("sumlabel", sumlabelTranslationStrings);

		result.put("message_keys", messageFormaterStrings);

		return result;

	}

	/**
	 * Requires all six services after Spring's setters, throwing IllegalArgumentException at
	 * startup if any is missing.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.searchService);
		Assert.notNull(this.nodeService);
		Assert.notNull(this.repositoryHelper);
		Assert.notNull(this.siteService);
		Assert.notNull(this.namespaceService);
		Assert.notNull(this.reportsService);
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setRepositoryHelper(Repository repositoryHelper) {
		this.repositoryHelper = repositoryHelper;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setReportsService(ReportsService reportsService) {
		this.reportsService = reportsService;
	}

}
