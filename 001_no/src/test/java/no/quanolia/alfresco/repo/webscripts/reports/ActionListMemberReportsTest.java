/*
 * Runs the action list by member report, in both its plain and civil form, over a generic action
 * list. The add helper creates each item empty and then edits in its status, due date and
 * responsible group. byUser indexes the result rows by their user value, so each assertion finds a
 * row by group name or by (none). The second test removes the status property directly through the
 * node service and checks that such an item is left out of the (none) counts.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.FUTURE;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.PAST;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.edit;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.item;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The action list by member (generic action list, in both the plain and the civil script): items
 * in status "action" count for their responsible group, the others go to "(none)".
 */
public class ActionListMemberReportsTest {

    @Test
    public void countsTheGenericActionsPerResponsibleGroup() {
        String site = site("member");
        String type = "lysedl:genericActionList";
        String list = list(site, type);
        // A unique group name keeps this run's row separate; admin is made its member, and the
        // group's node reference is what the items point to.
        String group = HostTestSupport.unique("crew");
        HostTestSupport.addGroupMember(group, "admin");
        String groupRef = ReportTestSupport.groupNodeRef("GROUP_" + group);
        // Of three items for the group, two are in action (one past due, one not) and one is done;
        // the group row then shows 2 actions, 1 overdue and a total of 2, while the done item
        // counts under (none).
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "action").put("prop_lyse_genericActionDueDate", PAST), groupRef);
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "action").put("prop_lyse_genericActionDueDate", FUTURE), groupRef);
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "done").put("prop_lyse_genericActionDueDate", PAST), groupRef);

        // Both report ids must give the same answer for the same list.
        for (String id : new String[] {"actionlist-member", "civil-actionlist-member"}) {
            JSONObject answer = report(id + "/" + site).expect(200).json();
            Map<String, JSONObject> rows = byUser(answer.getJSONArray("results"));
            JSONObject crew = rows.get(group);
            assertEquals(answer.toString(), "2", crew.getString("action_count"));
            assertEquals("1", crew.getString("overdue_count"));
            assertEquals("2", crew.getString("user_total"));
            assertEquals("1", rows.get("(none)").getString("done_count"));
            assertEquals("page.reports.column.user.label", answer.getJSONObject("csv_headings").getString("user"));
            // A site that does not exist yields an empty results array with status 200, not an
            // error.
            assertEquals(0, report(id + "/no-such-site").expect(200).json().getJSONArray("results").length());
        }
    }

    @Test
    public void leavesOutAnItemWithoutStatus() {
        String site = site("member");
        String type = "lysedl:genericActionList";
        String list = list(site, type);
        // This item is edited to done after creation; the next keeps no status once its property
        // is removed, so (none) shows a done count of 1 and a total of 1, without the status-less
        // item.
        edit(item(list, type, new JSONObject()), new JSONObject().put("prop_lyse_genericActionReviewStatus", "done"));
        String node = item(list, type, new JSONObject());
        AuthenticationUtil.runAsSystem(() -> {
            ((NodeService) HostTestSupport.context().getBean("NodeService")).removeProperty(new NodeRef(node),
                    LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS);
            // runAsSystem takes a unit of work that must return a value, so the block returns
            // null.
            return null;
        });

        for (String id : new String[] {"actionlist-member", "civil-actionlist-member"}) {
            JSONObject answer = report(id + "/" + site).expect(200).json();
            JSONObject none = byUser(answer.getJSONArray("results")).get("(none)");
            assertEquals(answer.toString(), "1", none.getString("done_count"));
            assertEquals("1", none.getString("user_total"));
        }
    }

    private static void add(String list, String type, JSONObject fields, String group) {
        // Creates the item empty, then saves the fields together with the responsible group
        // association as an edit; the put adds the group to the caller's fields object.
        edit(item(list, type, new JSONObject()), fields.put("assoc_lyse_actionResponsibleGroup_added", group));
    }

    /**
     * Rows are keyed by their user value; if two rows shared one, the later would replace the
     * earlier.
     */
    private static Map<String, JSONObject> byUser(JSONArray results) {
        Map<String, JSONObject> rows = new HashMap<String, JSONObject>();
        for (int i = 0; i < results.length(); i++) {
            rows.put(results.getJSONObject(i).getString("user"), results.getJSONObject(i));
        }
        return rows;
    }
}
