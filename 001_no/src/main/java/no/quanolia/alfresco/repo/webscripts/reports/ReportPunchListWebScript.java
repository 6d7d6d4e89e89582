/*
 * Builds a per-site punch-list report. It fetches the site's punch items through ReportsService
 * and groups them by raw review status in its own loop, counting PA and PB categories per group. A
 * second pass over the same nodes counts overdue items awaiting action, and that count is added as
 * one more row. Each group row carries a display label from TemplateHelper. The model holds the
 * rows under "result" and an ordered heading map under "csv_headings"; Spring sets the four
 * collaborators, and afterPropertiesSet checks them.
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
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.ReportsService;
import no.quanolia.alfresco.repo.template.TemplateHelper;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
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
public class ReportPunchListWebScript extends DeclarativeWebScript implements InitializingBean {

    private final static Logger LOG = Logger.getLogger(ReportPunchListWebScript.class);
    private NodeService nodeService;
    private SiteService siteService;
    private ReportsService reportsService;
    private TemplateHelper templateHelper;

    /**
     * Both loops read properties from the node service for every item, so the work grows with the
     * number of punch items found for the site.
     */
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered executeImpl");
        }
        Map<String, Object> result = new HashMap<String, Object>(2);
        Map<String, Map<String, Serializable>> resultList = new HashMap<String, Map<String, Serializable>>();
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String site_shortname = templateVars.get("site");
        List<NodeRef> resultsNodeRefs;
        // The third argument pairs the value "draft" with the review-status property, the same
        // value-to-property shape that ReportMilestoneWebScript returns from getIgnoreValues.
        resultsNodeRefs = reportsService.getSearchResultNodeRefs(site_shortname, LyseDatalistModel.TYPE_PUNCH_LIST,
                Collections.singletonMap("draft", LyseModel.PROP_PUNCH_REVIEW_STATUS));
        List<String> authorityList = new ArrayList<String>();
        authorityList.add("PA");
        authorityList.add("PB");

        int paCount = 0;
        int pbCount = 0;
            // Rows are keyed by the raw status value, while the readable label from TemplateHelper
            // is stored inside the row for display.
            for (NodeRef item : resultsNodeRefs) {
                String nodeStatus = (String) nodeService.getProperty(item, LyseModel.PROP_PUNCH_REVIEW_STATUS);
                String label = templateHelper.getConstraintLabel(nodeStatus, LyseModel.PROP_PUNCH_REVIEW_STATUS);
                String pbpa = (String) nodeService.getProperty(item, LyseModel.PROP_PUNCH_CATEGORY);

                    Map<String, Serializable> rowData = resultList.get(nodeStatus);

                    // An existing row gains one on count and one on PA or PB, chosen by category;
                    // an item of any other category raises only count, so count can exceed PA plus
                    // PB. For example, items (S, PA), (S, PB) and (S, other) leave row S with
                    // count 3, PA 1 and PB 1.
                    if (rowData != null) {
                        rowData.put("count", (Integer) rowData.get("count") + 1);
                        if (pbpa.equals("PA")) {
                            rowData.put("PA", (Integer) rowData.get("PA") + 1);
                        } else if (pbpa.equals("PB")) {
                            rowData.put("PB", (Integer) rowData.get("PB") + 1);
                        }
                    } else {
                        // Every row starts with PA and PB at zero, so that a later PA or PB item
                        // of that status can be added to them.
                        rowData = new HashMap<String, Serializable>();
                        rowData.put("count", 1);
                        rowData.put("PA", 0);
                        rowData.put("PB", 0);
                        if (pbpa.equals("PA")) {
                            rowData.put("PA", 1);
                            rowData.put("PB", 0);
                        } else if (pbpa.equals("PB")) {
                            rowData.put("PB", 1);
                            rowData.put("PA", 0);
                        }
                        rowData.put("status", label);
                        // The row keeps the nodeRef of the first item met with that status; later
                        // items of the same status do not change it.
                        rowData.put("nodeRef", item.toString());
                    }
                    // For an existing row this stores the same map object again; for a new row it
                    // is the insert.
                    resultList.put(nodeStatus, rowData);
            }


        // count punch items for action whose due date has passed, split by category
        int overdueCount = 0;
        paCount = 0;
        pbCount = 0;
        Date now = new Date();
        for (NodeRef nodeRef: resultsNodeRefs) {

                Date dueDate = (Date) nodeService.getProperty(nodeRef, LyseModel.PROP_PUNCH_DUE_DATE);
                String punchItemStatus = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS);
                String categoryPaOrPB = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_PUNCH_CATEGORY);

                // Only items in the for-action review status whose due date is set and strictly
                // before now are overdue. As in the grouping loop, categories other than PA and PB
                // add to the total only.
                if (LyseModel.PunchReviewStatus.FOR_ACTION.getValue().equals(punchItemStatus) && dueDate != null && dueDate.before(now)) {
                    overdueCount++;
                    if (categoryPaOrPB.equals("PA")) {
                        paCount++;
                    } else if (categoryPaOrPB.equals("PB")) {
                        pbCount++;
                    }
                }

        }

        // The overdue row has no nodeRef, and its label is resolved through I18NUtil for the
        // current locale rather than through TemplateHelper.
        HashMap<String, Serializable> overdueResult = new HashMap<String, Serializable>(2);
        overdueResult.put("status", I18NUtil.getMessage("page.reports.datatable.punchlist.status.overdue.label"));
        overdueResult.put("count", overdueCount);
        overdueResult.put("PA", paCount);
        overdueResult.put("PB", pbCount);

        // put replaces any status group whose raw value is the string "overdue".
        resultList.put("overdue", overdueResult);

        result.put("result", resultList);

        // LinkedHashMap keeps status before count; PA and PB are present in the rows but get no
        // heading here.
        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(2);
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
    }

    /**
     * Assert.notNull throws IllegalArgumentException for any missing collaborator, so a
     * misconfigured bean fails when Spring initialises it rather than on its first request.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        Assert.notNull(nodeService);
        Assert.notNull(siteService);
        Assert.notNull(reportsService);
        Assert.notNull(templateHelper);
    }

    public void setTemplateHelper(TemplateHelper templateHelper) {

        this.templateHelper = templateHelper;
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

    class Row {
        String status;
        int count;
        Row(String status, int count) {
            this.status = status;
            this.count = count;
        }
    }

}
