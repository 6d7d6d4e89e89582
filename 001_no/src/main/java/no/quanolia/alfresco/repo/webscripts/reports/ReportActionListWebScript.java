/*
 * Builds a status report for a site's issue list items. Items with the "draft" status value are
 * passed to the search as values to ignore, and the rest are grouped by status through
 * ReportsService, together with the authority names Company and Contractor. An extra "overdue" row
 * counts items whose purpose and status both equal the action value and whose due date has passed.
 * The model carries "result" and "csv_headings", with status and count columns.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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

public class ReportActionListWebScript extends DeclarativeWebScript implements
        InitializingBean {

    private static final Logger LOG = Logger
            .getLogger(ReportActionListWebScript.class);
    private NodeService nodeService;
    private SiteService siteService;
    private ReportsService reportsService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req,
            Status status, Cache cache) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered executeImpl");
        }
        // The capacity of 2 matches the two model keys, "result" and "csv_headings".
        Map<String, Object> result = new HashMap<String, Object>(2);

        //
        // Get site id
        //
        Map<String, String> templateVars = req.getServiceMatch()
                .getTemplateVars();
        String siteShortname = templateVars.get("site");
        SiteInfo siteInfo = siteService.getSite(siteShortname);
        // siteInfo is only used for logging; the search goes by the short name.
        LOG.debug("Site: " + siteInfo.getTitle());

        HashMap<String, QName> interestingProperties = new HashMap<String, QName>(
                1);
        // Each row exposes the issue status under "status", which is the key the CSV heading below
        // reads.
        interestingProperties
                .put("status", LyseDatalistModel.PROP_ISSUE_STATUS);

        //
        // Set values to ignore
        //
        
        HashMap<String, QName> ignoreValues = new HashMap<String, QName>(1);
        // The map key is the value to ignore and the map value is the property it applies to, so
        // "draft" is ignored for the issue status.
        ignoreValues.put("draft", LyseDatalistModel.PROP_ISSUE_STATUS);

        //
        // Get the nodes for the report site
        //
        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(
                siteShortname, LyseDatalistModel.TYPE_ISSUE_LIST, ignoreValues);

        //
        // Makes a grouped list of the result
        //
        List<String> authorityList = new ArrayList<String>();
        // The authority names go to the service as plain strings.
        authorityList.add("Company");
        authorityList.add("Contractor");
        // Passing null for the summarize properties means the rows carry no sums, only status and
        // count.
        Map<String, Map<String, Serializable>> resultList = reportsService
                .getExpandedResultsList(
                        resultsNodeRefs,
                        Collections
                                .singletonList(LyseDatalistModel.PROP_ISSUE_STATUS),
                        interestingProperties, null, authorityList);

        // Adding overdue result
        int overdueCount = 0;
        // Taking the time once compares every item against the same instant.
        Date now = new Date();
        HashMap<String, Serializable> overdueResult = new HashMap<String, Serializable>(
                2);
        // The overdue loop walks the same search result as the grouping, so anything left out of
        // the search is also left out of the overdue count.
        for (NodeRef nodeRef : resultsNodeRefs) {
            String purpose = (String) nodeService.getProperty(nodeRef,
                    LyseDatalistModel.PROP_ISSUE_PURPOSE);
            // The constant is on the left, so an item with no purpose just fails the test instead
            // of throwing.
            if (LyseDatalistModel.IssuePurpose.ACTION.getValue().equals(
                    purpose)) {
                Date dueDate = (Date) nodeService.getProperty(nodeRef,
                        LyseDatalistModel.PROP_ISSUE_DUE_DATE);
                String actionStatus = (String) nodeService.getProperty(nodeRef,
                        LyseDatalistModel.PROP_ISSUE_STATUS);
                // An item counts as overdue only with action status, a due date set, and that date
                // strictly before now. For example, an item due yesterday with action status
                // counts, while one with no due date does not.
                if (LyseDatalistModel.IssueStatus.ACTION.getValue().equals(actionStatus) && dueDate != null && dueDate.before(now)) {
                    overdueCount++;
                }
            }
        }

        // The overdue row's status is the translated label text, resolved through I18NUtil.
        overdueResult.put("status", I18NUtil.getMessage("page.reports.datatable.actionlist.status.overdue.label"));
        overdueResult.put("count", overdueCount);
        // This is added to the map the service returned; a group that already used the key
        // "overdue" would be replaced.
        resultList.put("overdue", overdueResult);

        result.put("result", resultList);

        // Insertion order gives the CSV columns status, then count.
        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(
                2);

        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");

        result.put("csv_headings", csvHeadings);

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet
     * ()
     */
    public void afterPropertiesSet() throws Exception {
        // Startup fails unless all three services have been set.
        Assert.notNull(this.nodeService);
        Assert.notNull(this.siteService);
        Assert.notNull(this.reportsService);
    }

    /**
     * @param nodeService
     *            the nodeService to set
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * @param siteService
     *            the siteService to set
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * @param reportsService
     *            the reportsService to set
     */
    public void setReportsService(ReportsService reportsService) {
        this.reportsService = reportsService;
    }

}
