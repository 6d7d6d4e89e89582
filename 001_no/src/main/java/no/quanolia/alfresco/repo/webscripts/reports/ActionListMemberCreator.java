/*
 * Builds an action-list report that gives one row of status counts per responsible authority for
 * the datalist items of a site. For each item, countItem finds who is responsible and calls
 * updateRow once for each of them, and updateRow creates the row if needed and adds to it.
 * updateUserTotal must run after every item has been counted, because it sums each row's counters.
 * The result holds the rows under "result" and ordered CSV heading keys under "csv_headings".
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.service.ReportsService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@SuppressWarnings("deprecation")
@Component("lyse.actionListMember")
public class ActionListMemberCreator {
    private static final Logger LOG = Logger.getLogger(ActionListMemberCreator.class);
    /**
     * Kept separate from the status counters: updateUserTotal leaves it out of the total.
     */
    private final String OVERDUE_COUNT = "overdue_count";

    @Autowired
    @Qualifier("NodeService")
    private NodeService nodeService;

    @Autowired
    @Qualifier("lyse.workflowService")
    private LyseWorkflowService workflowService;

    @Autowired
    @Qualifier("lyse.reportsService")
    private ReportsService reportsService;

    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils nodeUtils;

    /**
     * dueDateProperty decides the overdue test, and actionPurposeProp decides whether an item is
     * an action with responsibles. The status property is found from the datalist type.
     */
    public Map<String, Object> execute(String siteShortname, QName datalistType, QName dueDateProperty,
            QName actionPurposeProp) {
        Map<String, Object> result = new HashMap<>(2);
        Map<String, Map<String, Serializable>> resultList = new HashMap<>();

        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteShortname, datalistType);

        QName statusProp = nodeUtils.getStatusTypeFromType(datalistType);

        // Each item may add to several rows, one for each distinct responsible.
        for (NodeRef nodeRef : resultsNodeRefs) {
            countItem(nodeRef, resultList, actionPurposeProp, statusProp, dueDateProperty);
        }

        updateUserTotal(resultList);

        // A LinkedHashMap fixes the CSV column order. "userName" has a null label, so it is
        // present in each row but has no heading text.
        HashMap<String, String> csvHeadings = new LinkedHashMap<>(7);
        csvHeadings.put("userName", null);
        csvHeadings.put("user", "page.reports.column.user.label");
        csvHeadings.put("draft_count", "page.reports.datatable.actionlist.status.draft.label");
        csvHeadings.put("action_count", "page.reports.datatable.actionlist.status.action.label");
        csvHeadings.put("done_count", "page.reports.datatable.actionlist.status.done.label");
        csvHeadings.put("overdue_count", "page.reports.datatable.actionlist.status.overdue.label");
        csvHeadings.put("for_closing_count", "page.reports.datatable.actionlist.status.for_closing.label");
        csvHeadings.put("closed_count", "page.reports.datatable.actionlist.status.closed.label");
        csvHeadings.put("user_total", "page.reports.datatable.actionlist.user.total.label");

        result.put("result", resultList);
        result.put("csv_headings", csvHeadings);

        return result;
    }

    /**
     * Only items whose purpose is ACTION are split by responsible. Any other item, or an item with
     * no responsibles at all, goes to the "(none)" row with a null userName.
     */
    private void countItem(NodeRef nodeRef, Map<String, Map<String, Serializable>> resultList, QName actionPurpose,
            QName statusProp, QName dueDateProp) {

        String purpose = (String) nodeService.getProperty(nodeRef, actionPurpose);
        final String NO_RESPONSIBLE = "(none)";

        if (LyseDatalistModel.IssuePurpose.ACTION.getValue().equals(purpose)) {
            List<AssociationRef> responsibles = nodeService.getTargetAssocs(nodeRef,
                    LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);

            if (responsibles != null) {
                Set<String> processedAuthorityNames = new HashSet<>();

                for (AssociationRef responsible : responsibles) {
                    NodeRef responsibleAuthority = responsible.getTargetRef();
                    String responsibleName = (String) nodeService.getProperty(responsibleAuthority,
                            ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
                    // The row key is the authority's display name, used both as the userName and
                    // as the user.
                    updateRow(resultList, responsibleName, responsibleName, nodeRef, statusProp, dueDateProp);

                    processedAuthorityNames.add(responsibleName);
                }

                // Workflow responsibles are added after the associated groups. A label-value pair
                // whose value equals a display name already counted is skipped, so one item is not
                // counted twice for the same row.
                ArrayList<Serializable> responsiblesForAction = workflowService
                        .getResponsiblesForActionDatalistItem(nodeRef);

                if (responsiblesForAction != null) {
                    for (Serializable responsibleForAction : responsiblesForAction) {
                        LabelValueBean lv = (LabelValueBean) responsibleForAction;

                        if (!processedAuthorityNames.contains(lv.getValue())) {
                            updateRow(resultList, lv.getLabel(), lv.getValue(), nodeRef, statusProp, dueDateProp);
                        } else if (LOG.isTraceEnabled())
                            LOG.trace("Skipping " + lv.getValue());
                    }
                }

                // TODO: What happens with responsibleName when responsibles are
                // personal?
                if (responsibles.size() == 0 && (responsiblesForAction == null || responsiblesForAction.size() == 0)) {
                    // When neither the associations nor the workflow gives any responsible, the
                    // item is still counted, under "(none)".
                    updateRow(resultList, null, NO_RESPONSIBLE, nodeRef, statusProp, dueDateProp);
                }
            } else {
                // When getTargetAssocs returns null, the item also falls back to "(none)".
                updateRow(resultList, null, NO_RESPONSIBLE, nodeRef, statusProp, dueDateProp);
            }
        } else {
            updateRow(resultList, null, NO_RESPONSIBLE, nodeRef, statusProp, dueDateProp);
        }
    }

    /**
     * Rows are keyed by authority. A new row starts with every counter at 0, which makes the
     * counter lookup below work and lets the overdue increment find an Integer to add to.
     */
    private void updateRow(Map<String, Map<String, Serializable>> resultList, String userName, String authority,
            NodeRef nodeRef, QName statusProp, QName dueDateProp) {
        Map<String, Serializable> userRow = resultList.get(authority);

        if (userRow == null) {
            userRow = new HashMap<>(7);
            resultList.put(authority, userRow);

            userRow.put("userName", userName);
            userRow.put("user", authority);
            userRow.put("draft_count", 0);
            userRow.put("action_count", 0);
            userRow.put("for_closing_count", 0);
            userRow.put("done_count", 0);
            userRow.put("closed_count", 0);
            userRow.put(OVERDUE_COUNT, 0);
            userRow.put("user_total", 0);
        }

        String actionStatus = (String) nodeService.getProperty(nodeRef, statusProp);
        // The status value picks the counter, e.g. "action" becomes "action_count". A status with
        // no pre-filled counter (including null, giving "null_count") is not counted.
        String key = actionStatus + "_count";
        Integer count = (Integer) userRow.get(key);
        if (count != null) {
            userRow.put(key, ++count);
        }

        Date dueDate = (Date) nodeService.getProperty(nodeRef, dueDateProp);
        // Overdue is only counted for items in ACTION status, so an overdue item is also counted
        // once in action_count.
        if (LyseDatalistModel.IssueStatus.ACTION.getValue().equals(actionStatus)) {
            if (dueDate != null && dueDate.before(new Date())) {
                Integer overDueCount = (Integer) userRow.get(OVERDUE_COUNT);
                // Unboxing is safe here because the row was created with this counter set to 0.
                userRow.put(OVERDUE_COUNT, ++overDueCount);
            }

        }

    }

    /**
     * Adds up every counter except overdue_count, user and userName. Overdue is left out because
     * those items are already counted in action_count. For example, draft 1, action 2 (1 overdue)
     * and closed 1 give user_total 4. user_total is itself still 0 at this point, so including it
     * adds nothing.
     */
    private void updateUserTotal(Map<String, Map<String, Serializable>> resultList) {
        Set<String> keySet = resultList.keySet();

        for (String key : keySet) {
            Map<String, Serializable> userRow = resultList.get(key);
            Integer userTotal = 0;
            Set<String> rows = userRow.keySet();
            for (String row : rows) {
                if (!OVERDUE_COUNT.equals(row) && !"user".equals(row) && !"userName".equals(row)) {
                    Integer count = (Integer) userRow.get(row);
                    userTotal += count;
                }
            }

            userRow.put("user_total", userTotal);
        }
    }
}
