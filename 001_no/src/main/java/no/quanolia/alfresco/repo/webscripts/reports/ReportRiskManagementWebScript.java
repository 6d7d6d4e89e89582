/*
 * Produces a risk-status report for one site: items of the risk datalist type in that site are
 * fetched through ReportsService, grouped by their risk status, and handed to the template under
 * "result". Unlike the QA and site-query reports, it passes no filter map to the search, adds no
 * overdue row and returns no CSV headings. Six services are injected by setter, and
 * afterPropertiesSet requires every one of them.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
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

public class ReportRiskManagementWebScript extends DeclarativeWebScript
		implements InitializingBean {

	private static final Logger LOG = Logger
			.getLogger(ReportRiskManagementWebScript.class);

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
			LOG.trace("Entered executeImpl");
		}

		// prepare result from model
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Map<String, Serializable>> resultList = new HashMap<String, Map<String, Serializable>>();

		// get template variable values
		Map<String, String> templateVars = req.getServiceMatch()
				.getTemplateVars();
		String site_shortname = templateVars.get("site");

		// get site
		SiteInfo site_info = this.siteService.getSite(site_shortname);
		// Needs an existing site: getSite returns null for an unknown short name, and getTitle
		// would then throw.
		LOG.debug("Site: " + site_info.getTitle());

		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		// Maps the output key "status" to the risk status property for the grouping call.
		interestingProperties.put("status", LyseDatalistModel.PROP_RISK_STATUS);

		// Passes no filter map, only the site and the risk datalist type.
		List<NodeRef> resultsNodeRefs = this.reportsService
				.getSearchResultNodeRefs(site_shortname,
						LyseDatalistModel.TYPE_RISK_LIST, null);

		ArrayList<QName> groupByKeys = new ArrayList<QName>();
		groupByKeys.add(LyseDatalistModel.PROP_RISK_STATUS);

		// Replaces the empty map created above. The last null passes no properties to total,
		// unlike the VOR sums report, which totals cost consequences.
		resultList = this.reportsService.getGroupedResultsList(resultsNodeRefs,
				groupByKeys, interestingProperties, null);

		result.put("result", resultList);
		return result;
	}

	/**
	 * Checked once after Spring has run the setters; any unset service throws
	 * IllegalArgumentException and stops the bean from starting.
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
