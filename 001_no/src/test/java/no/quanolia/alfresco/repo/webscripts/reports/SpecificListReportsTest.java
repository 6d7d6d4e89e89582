/*
 * Checks the two reports scoped to one data list named in the URL, generic documents and generic
 * actions. Each test makes a fresh site as admin, creates lists and items through
 * ReportTestSupport, reads /lyse/report/{id}/{site}/{list} and compares per-status counts. Rows
 * are keyed by their upper-cased key. A row that must be absent is checked with assertNull,
 * because count answers 0 for a missing row and could not tell the two cases apart.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.FUTURE;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.PAST;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.count;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.edit;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.item;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.rows;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The two reports on one data list named in the URL: only that list's items count. */
public class SpecificListReportsTest {

    @Test
    public void genericDocumentListCountsTheNamedListOnly() {
        String site = site("doclist");
        // Both lists share one item type. Only the name in the URL can keep their items apart.
        String first = list(site, "Drawings", "lysedl:genericDocumentList");
        String second = list(site, "Letters", "lysedl:genericDocumentList");
        // Drawings gets two action items and one done item, and Letters gets one done item. A
        // report that mixed the lists would answer done 2 instead of 1.
        add(first, "lysedl:genericDocumentList", new JSONObject().put("prop_lyse_genericDocumentStatus", "action"));
        add(first, "lysedl:genericDocumentList", new JSONObject().put("prop_lyse_genericDocumentStatus", "action"));
        add(first, "lysedl:genericDocumentList", new JSONObject().put("prop_lyse_genericDocumentStatus", "done"));
        add(second, "lysedl:genericDocumentList", new JSONObject().put("prop_lyse_genericDocumentStatus", "done"));

        Map<String, JSONObject> rows = rows(report("generic-documents/" + site + "/Drawings").expect(200).json());
        assertEquals(2, count(rows, "action"));
        assertEquals(1, count(rows, "done"));
        // None of these items has a due date, and the test expects no OVERDUE row at all.
        assertNull(rows.get("OVERDUE"));
        // The URL names the list in lower case ("letters") and still expects the Letters count, so
        // the name match must ignore case.
        assertEquals(1, count(rows(report("generic-documents/" + site + "/letters").expect(200).json()), "done"));
        assertEquals(500, report("generic-documents/no-such-site/Drawings").code);
    }

    @Test
    public void genericActionListCountsTheNamedListWithItsOverdueRow() {
        String site = site("actlist");
        // This list is created by name, separate from the "Actions" list that the site-dashboard
        // preset makes.
        String list = ReportTestSupport.list(site, "Punch actions", "lysedl:genericActionList");
        String type = "lysedl:genericActionList";
        // Of the due-dated items, only the action item past its due date should make the overdue
        // row (1). The future action item and the past closed item should not.
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "action")
                .put("prop_lyse_genericActionDueDate", PAST).put("prop_lysedl_workflowId", "activiti$1"));
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "action")
                .put("prop_lyse_genericActionDueDate", FUTURE).put("prop_lysedl_workflowId", "activiti$2"));
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "closed")
                .put("prop_lyse_genericActionDueDate", PAST).put("prop_lysedl_workflowId", "activiti$3"));
        // The looked-up list must not be "Punch actions", or the action count for that list would
        // be 3 instead of 2. The test relies on it being another list of the type.
        add(ReportTestSupport.list(site, type), type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "action"));
        // This draft item has no due date, and the test expects no DRAFT row for it.
        add(list, type, new JSONObject().put("prop_lyse_genericActionReviewStatus", "draft"));

        // The space in the list name is sent URL-encoded.
        Map<String, JSONObject> rows = rows(report("generic-actions/" + site + "/Punch%20actions").expect(200).json());
        assertEquals(2, count(rows, "action"));
        assertEquals(1, count(rows, "closed"));
        assertEquals(1, count(rows, "overdue"));
        assertNull(rows.get("DRAFT"));
        assertEquals(500, report("generic-actions/no-such-site/Actions").code);
    }

    /**
     * Each item is created empty and then given its fields in a second form save, which is an edit
     * of an existing node.
     */
    private static void add(String list, String type, JSONObject fields) {
        edit(item(list, type, new JSONObject()), fields);
    }
}
