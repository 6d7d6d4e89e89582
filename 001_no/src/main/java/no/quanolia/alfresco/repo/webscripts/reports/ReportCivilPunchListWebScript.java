/*
 * Builds a status report for the civil punch list of one site, as a standalone
 * DeclarativeWebScript. executeImpl reads the site name from the URL and fetches the punch items
 * through ReportsService. It groups them by review status, then counts the FOR_ACTION items whose
 * punch due date has passed and adds that count as an "overdue" row. The model holds the rows
 * under "result" and the CSV labels under "csv_headings". The three services arrive through
 * setters, and afterPropertiesSet checks that all of them are set.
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

/**
 * Webscript for generating report over the punch list.
 */
public class ReportCivilPunchListWebScript extends DeclarativeWebScript implements InitializingBean {
	private static final Logger LOG = Logger.getLogger(ReportCivilPunchListWebScript.class);
	
	private NodeService nodeService;
	private SiteService siteService;
	private ReportsService reportsService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		if(LOG.isTraceEnabled()) LOG.trace("Entered executeImpl");
	
		
		Map<String, Object> result = new HashMap<String, Object>(2);
		
		//get the site name from the template variables
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String site_shortname = templateVars.get("site");
		
		//get the site info object
		SiteInfo siteInfo = siteService.getSite(site_shortname);
		// The site lookup feeds only this debug line; the report itself works from the short name.
		LOG.debug("Site: " + siteInfo.getTitle());

		//begin process report for punch items
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>(1);
		interestingProperties.put("status", LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS);

		// This two-argument form differs from the three-argument call that the document reports
		// use.
		List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(site_shortname, LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST);
		Map<String, Map<String, Serializable>> resultList = reportsService.getGroupedResultsList(resultsNodeRefs, Collections.singletonList(LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS), interestingProperties, null);
		int overdueCount = 0;
		// now is read once, so every item is compared against the same instant.
		Date now = new Date();
		for(NodeRef nodeRef : resultsNodeRefs) {
			Date dueDate = (Date)nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE);
			String punchItemStatus = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS);
			// Counts an item only if its status is FOR_ACTION and its due date is set and strictly
			// before now. A null status or date skips the item. Example: a FOR_ACTION item due
			// yesterday counts, while a FOR_ACTION item with no date and another status due last
			// week do not, so the count is 1.
			if (LyseModel.CivilPunchReviewStatus.FOR_ACTION.getValue().equals(punchItemStatus) && dueDate != null && dueDate.before(now)) {
				overdueCount++;
			}
		}
		HashMap<String, Serializable> overdueResult = new HashMap<String, Serializable>(2);
		overdueResult.put("status", I18NUtil.getMessage("page.reports.datatable.punchlist.status.overdue.label"));
		overdueResult.put("count", overdueCount);
		// Stored under "overdue" beside the grouped rows, in the same status/count shape.
		resultList.put("overdue", overdueResult);
		
		result.put("result", resultList);
		// LinkedHashMap preserves insertion order, so the CSV columns are status then count.
		HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(2);
		csvHeadings.put("status", "page.reports.column.status.label");
		csvHeadings.put("count", "page.reports.column.count.label");
		result.put("csv_headings", csvHeadings);

		return result;
	}

	/**
	 * Spring calls this after injection. If a service is missing, Assert.notNull throws
	 * IllegalArgumentException at startup, instead of a NullPointerException during a request.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(nodeService);
		Assert.notNull(siteService);
		Assert.notNull(reportsService);
	}

	/**
	 * @param nodeService the nodeService to set
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	/**
	 * @param siteService the siteService to set
	 */
	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	/**
	 * Injects the service that does the search and the grouping in executeImpl.
	 */
	public void setReportsService(ReportsService reportsService) {
		this.reportsService = reportsService;
	}
}
