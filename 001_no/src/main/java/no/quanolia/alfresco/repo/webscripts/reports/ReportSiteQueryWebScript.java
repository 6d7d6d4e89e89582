/*
 * Builds a site-query status report for one site, following the same steps as the QA report.
 * ReportsService fetches the site-query items and groups them by status, and this class adds an
 * "overdue" row for items still awaiting clarification after their due date. The template gets the
 * rows under "result" and the column headings as message keys under "csv_headings". NodeService,
 * SiteService and ReportsService are set by setter and checked in afterPropertiesSet.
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
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class ReportSiteQueryWebScript extends DeclarativeWebScript implements
		InitializingBean {

	private SiteService siteService;
	private ReportsService reportsService;
	private NodeService nodeService;

	private static final Logger LOG = Logger
			.getLogger(ReportSiteQueryWebScript.class);

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Entered executeImpl");
		}

		// prepare result from model
		Map<String, Object> result = new HashMap<String, Object>(2);

		// get template variable values
		Map<String, String> templateVars = req.getServiceMatch()
				.getTemplateVars();
		// The short name is taken from the URL template; an unknown short name makes getSite
		// return null and the getTitle call below throw.
		String site_shortname = templateVars.get("site");

		// get site
		SiteInfo siteInfo = this.siteService.getSite(site_shortname);
		LOG.debug("Site: " + siteInfo.getTitle());

		HashMap<String, QName> interestingProperties = new HashMap<String, QName>(
				1);
		interestingProperties.put("status",
				LyseModel.PROP_SITE_QUERY_NG_STATUS);

		// The "draft" entry pairs that string with the site-query status property; how it narrows
		// the search is up to ReportsService. The same list is used again for the overdue count.
		List<NodeRef> resultsNodeRefs = this.reportsService
				.getSearchResultNodeRefs(
						site_shortname,
						LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST,
						Collections.singletonMap("draft",
								LyseModel.PROP_SITE_QUERY_NG_STATUS));

		Map<String, Map<String, Serializable>> resultList = this.reportsService
				.getGroupedResultsList(
						resultsNodeRefs,
						Collections
								.singletonList(LyseModel.PROP_SITE_QUERY_NG_STATUS),
						interestingProperties, null);

		// count items awaiting clarification whose due date has passed
		int overdueCount = 0;
		Date now = new Date();
		for (NodeRef nodeRef : resultsNodeRefs) {
			Date dueDate = (Date) nodeService.getProperty(nodeRef,
					LyseModel.PROP_SITE_QUERY_NG_DUE_DATE);
			String qaItemStatus = (String) nodeService.getProperty(nodeRef,
					LyseModel.PROP_SITE_QUERY_NG_STATUS);
			// An item is overdue only with status FOR_CLARIFICATION and a due date that is set and
			// strictly earlier than now. For example, an item due an hour ago counts, while one
			// due now or later, or with no due date, does not.
			if (LyseModel.SiteQueryNgStatus.FOR_CLARIFICATION.getValue().equals(
					qaItemStatus)
					&& (dueDate != null && dueDate.before(now))) {
				overdueCount++;
			}
		}

		HashMap<String, Serializable> overdueResult = new HashMap<String, Serializable>(
				2);
		// The row label is translated here by I18NUtil; counted items are not removed from their
		// own status row.
		overdueResult
				.put("status",
						I18NUtil.getMessage("page.reports.datatable.site-query.status.overdue.label"));
		overdueResult.put("count", overdueCount);
		resultList.put("overdue", overdueResult);
		result.put("result", resultList);

		// LinkedHashMap keeps the status column ahead of count in the CSV.
		HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(
				2);
		csvHeadings.put("status", "page.reports.column.status.label");
		csvHeadings.put("count", "page.reports.column.count.label");
		result.put("csv_headings", csvHeadings);
		return result;
	}

	/**
	 * Runs after Spring's setters; a missing service raises IllegalArgumentException at startup
	 * rather than on a request.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.nodeService);
		Assert.notNull(this.siteService);
		Assert.notNull(this.reportsService);
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setReportsService(ReportsService reportsService) {
		this.reportsService = reportsService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

}
