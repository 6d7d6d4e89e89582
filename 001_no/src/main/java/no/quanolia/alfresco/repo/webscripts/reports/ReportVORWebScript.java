/*
 * Builds the model for a status summary report of one site's items of the variation order request
 * item type. The handler takes the site short name from the URL and asks ReportsService for that
 * site's matching item nodes, with the two draft statuses excluded. It then has the same service
 * group those nodes by status and total their NOK and EUR cost consequences. The grouped map goes
 * into the model under "result", next to an ordered map of CSV column keys to message keys that a
 * template can render. Spring must inject every service before a request arrives, and
 * afterPropertiesSet checks this at startup.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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

public class ReportVORWebScript extends DeclarativeWebScript implements InitializingBean {
	
	private static final Logger LOG = Logger.getLogger(ReportVORWebScript.class);
	
	private SearchService searchService;
	private NodeService nodeService;
	private Repository repositoryHelper;
	private SiteService siteService;
	private NamespaceService namespaceService;
	private ReportsService reportsService;
	
	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req, final Status status, final Cache cache) {
		if (LOG.isTraceEnabled())
			LOG.trace(this.getClass().getName() + ".executeImpl");
		
		final Map<String, Object> result = new HashMap<String, Object>();

		// The short name comes from the "site" template variable of the matched URL. The site is
		// looked up here only to log its title.
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String siteShortname = templateVars.get("site");
		SiteInfo siteInfo = siteService.getSite(siteShortname);
		LOG.debug("Site: " + siteInfo.getTitle());
		
		// Passed to getGroupedResultsList under the key "status", the same key used for the first
		// CSV column below.
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>(1);
		interestingProperties.put("status", LyseDatalistModel.PROP_VOR_STATUS);
		
		// Each key is a property value and each value is the property it is matched against, so
		// both draft statuses are tested on the status property.
		HashMap<String, QName> ignoreValues = new HashMap<String, QName>(2);
		ignoreValues.put("vor_draft", LyseDatalistModel.PROP_VOR_STATUS);
		ignoreValues.put("vo_draft", LyseDatalistModel.PROP_VOR_STATUS);
		
		// NOT status:"vor_draft" AND NOT status:"vo_draft"
		List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteShortname, LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM, ignoreValues);

		// The status property is the only grouping key, which matches the single status column in
		// the CSV headings.
		ArrayList<QName> groupByKeys = new ArrayList<QName>();
		groupByKeys.add(LyseDatalistModel.PROP_VOR_STATUS);
		
		// The keys "consequence_nok" and "consequence_eur" must match the CSV heading keys below
		// so that each column finds its total.
		HashMap<String, QName> summerizeProperties = new HashMap<String, QName>(2);
		summerizeProperties.put("consequence_nok", LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK);
		summerizeProperties.put("consequence_eur", LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR);
		
		Map<String, Map<String, Serializable>> resultList = reportsService.getGroupedResultsList(resultsNodeRefs, groupByKeys, interestingProperties, summerizeProperties);

		result.put("result", resultList);
		
		// The runtime type is LinkedHashMap, so insertion order is kept even though the declared
		// type is HashMap. The columns therefore come out as status, NOK, EUR, count, and each
		// value is the message key for that column's label.
		final HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(4);
		csvHeadings.put("status", "page.reports.column.status.label");
		csvHeadings.put("consequence_nok", "page.reports.column.consequence_nok.label");
		csvHeadings.put("consequence_eur", "page.reports.column.consequence_eur.label");
		csvHeadings.put("count", "page.reports.column.count.label");
		result.put("csv_headings", csvHeadings);

		return result;
	}
	
	/**
	 * Spring calls this after all setters. If any dependency was not injected, bean creation fails
	 * at startup rather than on the first request.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(searchService);
		Assert.notNull(nodeService);
		Assert.notNull(repositoryHelper);
		Assert.notNull(siteService);
		Assert.notNull(namespaceService);
		Assert.notNull(reportsService);
	}

	public void setSearchService(final SearchService searchService) {
		this.searchService = searchService;
	}

	public void setNodeService(final NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setRepositoryHelper(final Repository repositoryHelper) {
		this.repositoryHelper = repositoryHelper;
	}

	public void setSiteService(final SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNamespaceService(final NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setReportsService(final ReportsService reportsService) {
		this.reportsService = reportsService;
	}

}
