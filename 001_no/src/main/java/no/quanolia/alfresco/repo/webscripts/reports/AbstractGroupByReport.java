/*
 * Base web script for reports that count a site's datalist items by their status values. A
 * subclass supplies the item type, the group-by properties and the named properties to read.
 * executeImpl searches the site through ReportsService, builds one expanded row per group and, for
 * most types, adds an "overdue" row counted item by item. It then re-keys the rows by the
 * TASK_ORDERING enum so they come out in a fixed order. Subclasses may also override the hooks for
 * summaries, authorities, ignored values, the due-date property and the statuses that are ignored.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

public abstract class AbstractGroupByReport extends DeclarativeWebScript implements InitializingBean {
    private static final Logger LOGGER = Logger.getLogger(AbstractGroupByReport.class);

    protected SiteService siteService;
    protected ReportsService reportsService;
    protected NodeService nodeService;

    /**
     * Declaration order is the display order: sortMap puts rows into a TreeMap, and a TreeMap
     * sorts enum keys by ordinal. OVERDUE comes last, so the overdue row always sorts after the
     * status rows. Each group key must match a constant's name when upper-cased, or the whole
     * report falls back to unsorted.
     */
    public enum TASK_ORDERING {
        UNDEFINED,

        // Risk matrix
        IDENTIFIED_RISK,
        CURRENT_RISK,

        // REVISE ALL STATES... MISSING REJECTED?

        // Issues
        NEW,
        ACTION,
        DRAFT,
        DONE,

        // Changes
        FOR_ACTION,
        NOT_APPROVED, APPROVED,

        // Contracts
        INVOICE_NEW,
        INVOICE_FOR_APPROVAL,
        INVOICE_APPROVED,
        INVOICE_REJECTED,

        // IAS List
        FOR_CLOSING, CLOSED,

        // Report of completion
        READY_FOR_FAT,
        FAT_FOR_APPROVAL,
        FAT_REJECTED,
        FAT_APPROVED,

        PUNCH_ITEMS_CLEARED_READY_FOR_TRANSPORTATION,

        MECHANICAL_COMPLETE,
        MC_REJECTED,

        // START PRECOMMISSIONING STATES
        READY_FOR_COMMISSIONING,
        READY_FOR_TRIAL_RUN,
        READY_FOR_TAKE_OVER,

        TRIAL_RUN_STARTED,

        TAKE_OVER_REJECTED,
        TAKE_OVER_APPROVED,

        // COMMISSIONING STATES
        COMPLETION_FOR_APPROVAL,
        COMPLETION_REJECTED,
        COMPLETION_APPROVED,
        // END PRECOMMISSIONING/COMMISSIONING STATES

        // Land acquisition
        NOT_STARTED,
        FOR_APPROVAL,
        RETURNED,
        WAITING_FOR_NEW_VERSION,

        // Civil action
        NOT_COMPLETED,
        COMPLETED,

        // Shared
        OVERDUE

    };

    /**
     * Datalist item type that the site search is limited to.
     */
    protected abstract QName getType();

    protected abstract List<QName> getGroupByProperties();

    /**
     * Maps output names to properties. isOverdue reads the "status" entry, so every subclass must
     * include it.
     */
    protected abstract Map<String, QName> getInterestingProperties();

    /*
     * Map of properties to summarize (while grouping results). Map keys will be made into names to
     * access the value (meaning the same name is used in the FTL template to access the resulting summarized value).
     * Should not use "count" or "status" as a key.
     *
     */
    protected Map<String, QName> getSummarizeProperties() {
        return null;
    }

    /**
     * Passed through to ReportsService.getExpandedResultsList; null by default.
     */
    protected List<String> getAuthorityNames() {
        return null;
    }

    /**
     * Passed to the search as values to exclude; null by default.
     */
    protected Map<String, QName> getIgnoreValues() {
        return null;
    }

    /**
     * Returning null turns off the overdue row in executeImpl.
     */
    protected QName getDueDateProperty() {
        return LyseModel.PROP_HSE_DUE_DATE;
    }

    /**
     * Items whose status passes this test are never counted as overdue, even when their due date
     * has passed.
     */
    protected boolean ignoreStatus(String statusValue) {
        return LyseModel.HseActionReviewStatus.DRAFT.getValue().equals(statusValue)
                || LyseModel.HseActionReviewStatus.CLOSED.getValue().equals(statusValue);
    }

    /**
     * Counts an item as overdue only when four things hold: its status is not ignored, it has a
     * due date, that date is before the moment of the call, and it has a workflow id. For example,
     * an item with a status that is not ignored, due yesterday and with a workflow id is overdue;
     * the same item with no workflow id is not.
     */
    protected boolean isOverdue(NodeRef nodeRef) {
        Date now = new Date();
        Date dueDate = (Date) nodeService.getProperty(nodeRef, getDueDateProperty());
        // An item with no status value is treated as having a status that is not ignored.
        // The "status" key must be present in getInterestingProperties.
        Serializable statusProp = nodeService.getProperty(nodeRef, getInterestingProperties().get("status"));
        String statusVal = statusProp != null ? statusProp.toString() : null;
        boolean dontCare = statusVal != null && ignoreStatus(statusVal);

        return !dontCare && dueDate != null && dueDate.before(now) && hasActiveWorkflow(nodeRef);
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("Entered executeImpl");

        Map<String, Object> result = new HashMap<>();
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();

        String siteName = templateVars.get("site");
        SiteInfo siteInfo = siteService.getSite(siteName);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug("Site: " + siteInfo.getTitle());
        }

        // The same node list feeds both the grouped rows and the overdue count below, so the two
        // always describe the same items.
        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteName, getType(), getIgnoreValues());
        Map<String, Map<String, Serializable>> resultMap = reportsService.getExpandedResultsList(resultsNodeRefs,
                getGroupByProperties(), getInterestingProperties(), getSummarizeProperties(), getAuthorityNames());

        // IAS lists get no overdue row. The row is stored under "overdue", which sortMap turns
        // into TASK_ORDERING.OVERDUE.
        if (!getType().equals(LyseDatalistModel.TYPE_IAS_LIST) && getDueDateProperty() != null) {
            int overdueCount = 0;

            HashMap<String, Serializable> overdueResult = new HashMap<>();

            for (NodeRef nodeRef : resultsNodeRefs) {
                if (isOverdue(nodeRef))
                    overdueCount++;
            }

            overdueResult.put("status",
                    I18NUtil.getMessage("page.reports.datatable.riskReducingMeasures.status.overdue.label"));
            overdueResult.put("count", overdueCount);
            resultMap.put("overdue", overdueResult);
        }

        // A null result means some group key had no matching enum constant; the unsorted map is
        // then used instead, so the report still renders.
        TreeMap<TASK_ORDERING, Map<String, Serializable>> sortedMap = sortMap(resultMap);

        if (sortedMap != null) {
            result.put("result", sortedMap);
        } else {
            result.put("result", resultMap);
        }

        // A LinkedHashMap keeps the CSV columns in insertion order: status, then count.
        HashMap<String, String> csvHeadings = new LinkedHashMap<>();
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
    }

    /**
     * Any non-null workflow id counts as an active workflow; the workflow's state is not checked.
     */
    protected boolean hasActiveWorkflow(NodeRef nodeRef) {
        return nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) != null;
    }

    /**
     * Upper-cases each key and looks it up with valueOf; "action" becomes ACTION and "overdue"
     * becomes OVERDUE. The first key with no constant throws IllegalArgumentException, and the
     * whole method then returns null instead of a partial map.
     */
    private TreeMap<TASK_ORDERING, Map<String, Serializable>> sortMap(
            Map<String, Map<String, Serializable>> resultList) {
        TreeMap<TASK_ORDERING, Map<String, Serializable>> resultMap = new TreeMap<>();
        try {
            for (Map.Entry<String, Map<String, Serializable>> entry : resultList.entrySet()) {
                resultMap.put(TASK_ORDERING.valueOf(entry.getKey().toString().toUpperCase()), entry.getValue());

            }
        } catch (IllegalArgumentException e) {
            LOGGER.info(
                    "You might want to add the following value in enum (AbstractGroupByReport.TASKS_ORDERING)" + e);
            return null;
        }
        return resultMap;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Same injection guard as in other web scripts; the subclasses depend on these protected
        // fields.
        Assert.notNull(nodeService);
        Assert.notNull(siteService);
        Assert.notNull(reportsService);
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
