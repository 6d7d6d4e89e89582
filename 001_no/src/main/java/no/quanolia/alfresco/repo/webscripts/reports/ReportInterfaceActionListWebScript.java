/*
 * Builds a per-site status report for interface action items. It fetches the site's items of that
 * type through ReportsService, has the service group them by status, and then walks the same node
 * list itself to count overdue open actions, which it adds as an extra "overdue" row. The model
 * holds the grouped rows under "result" and an ordered heading map under "csv_headings".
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
 * Returns a map of results for the given site containing the node property name as key and the given label (from properties-file) and count as content.
 *
 */
public class ReportInterfaceActionListWebScript extends DeclarativeWebScript implements InitializingBean {

    private final static Logger LOG = Logger.getLogger(ReportInterfaceActionListWebScript.class);
    private NodeService nodeService;
    private SiteService siteService;
    private ReportsService reportsService;

    /**
     * Reads the site short name from the URL template variable "site". It returns a two-entry
     * model, "result" and "csv_headings".
     */
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered executeImpl");
        }
        Map<String, Object> result = new HashMap<String, Object>(2);

        Map<String, Map<String, Serializable>> resultList;

        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String site_shortname = templateVars.get("site");
        SiteInfo siteInfo = siteService.getSite(site_shortname);
        LOG.debug("Site: " + siteInfo.getTitle());

        // Maps the output key "status" to the status property, which is also the single group-by
        // property passed to the grouping call.
        HashMap<String, QName> interestingProperties = new HashMap<String, QName>(1);
        interestingProperties.put("status", LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS);
        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(site_shortname, LyseDatalistModel.TYPE_INTERFACE_ACTION, null);

        resultList = reportsService.getGroupedResultsList(
                resultsNodeRefs,
                Collections.singletonList(LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS),
                interestingProperties,
                null);

        // count open action items whose due date has passed
        int overdueCount = 0;
        // Taken once, so every item is compared against the same instant however long the loop
        // runs.
        Date now = new Date();
        for (NodeRef nodeRef: resultsNodeRefs) {
            String purpose = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_PURPOSE);
            // The constant is the receiver of equals, so an item with no purpose is skipped rather
            // than failing; only action-purpose items are checked further.
            if (LyseDatalistModel.IssuePurpose.ACTION.getValue().equals(purpose)) {
                Date dueDate = (Date) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE);
                String actionStatus = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS);
                // An item counts when its status is the action or for-closing value, it has a due
                // date, and that date is strictly earlier than now. For example, a for-closing
                // item due yesterday counts, while one with no due date does not.
                if ((LyseDatalistModel.IssueStatus.ACTION.getValue().equals(actionStatus)
                        || LyseDatalistModel.IssueStatus.FOR_CLOSING.getValue().equals(actionStatus)) && dueDate != null && dueDate.before(now)) {
                    overdueCount++;
                }
            }
        }

        HashMap<String, Serializable> overdueResult = new HashMap<String, Serializable>(2);
        overdueResult.put("status", I18NUtil.getMessage("page.reports.datatable.actionlist.status.overdue.label"));
        overdueResult.put("count", overdueCount);

        // The overdue count goes into the grouped map as one more row beside the status groups;
        // put replaces any group already stored under the key "overdue".
        resultList.put("overdue", overdueResult);

        result.put("result", resultList);

        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(2);
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
    }

    /**
     * Assert.notNull throws IllegalArgumentException for a missing service, so a misconfigured
     * bean fails when Spring initialises it instead of on a request.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(nodeService);
        Assert.notNull(siteService);
        Assert.notNull(reportsService);
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setReportsService(ReportsService reportsService) {
        this.reportsService = reportsService;
    }

}
