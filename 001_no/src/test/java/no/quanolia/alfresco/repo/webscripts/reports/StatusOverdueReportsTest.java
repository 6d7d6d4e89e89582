/*
 * Runs one scenario for each row of reports(), on the reports that mark a status as overdue past
 * its due date. Each row names a report id, an item type, its status and due-date form fields, the
 * overdue and other status values, extra JSON fields and a site preset. The constructor stores the
 * row. The test then makes a site with that preset, takes or makes a list of the type, and adds
 * three items through add. Next it reads the report and checks the counts and the OVERDUE row. The
 * punch list and action list rows add checks of category columns and CSV headings.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The six reports with their own overdue rule (one status past its due date, no workflow needed):
 * two items in that status (one past due), one in another status past due. All but the punch list
 * read the site's title without a null check, so a site that does not exist answers 500 there.
 */
@RunWith(Parameterized.class)
public class StatusOverdueReportsTest {

    /**
     * "{0}" names each run after the report id.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> reports() {
        // The column order must match the constructor's parameter order. The extra column is JSON
        // text, parsed again in each add.
        return Arrays.asList(new Object[][] {
            // id, item type, status field, due-date field, overdue status, other status, extra fields, site preset
            {"qa", "lysedl:qaList", "prop_lyse_qaReviewStatus", "prop_lyse_qaDueDate", "for_action", "done", "{}", "contractor-project"},
            {"site-query", "lysedl:siteQueries", "prop_lyse_siteQueryNgStatus", "prop_lyse_siteQueryNgDueDate", "for_clarification", "replied", "{}", "epc-engineering-site"},
            {"actionlist", "lysedl:issueList", "prop_lysedl_issueStatus", "prop_lysedl_issueDueDate", "action", "done", "{\"prop_lysedl_issuePurpose\": \"action\"}", "contractor-project"},
            {"interface-action", "lysedl:interfaceAction", "prop_lysedl_interfaceActionStatus", "prop_lysedl_interfaceActionDueDate", "action", "done", "{\"prop_lysedl_interfaceActionPurpose\": \"action\"}", "interface-site"},
            {"punchlist", "lysedl:punchList", "prop_lyse_punchReviewStatus", "prop_lyse_punchDueDate", "for_action", "done", "{\"prop_lyse_punchCategory\": \"PA\"}", "contractor-project"},
            {"civil-punchlist", "lysedl:civilPunchList", "prop_lyse_civilpunchReviewStatus", "prop_lyse_civilpunchDueDate", "for_action", "done", "{}", "civil-site"},
        });
    }

    private final String id;
    private final String type;
    private final String status;
    private final String due;
    private final String overdueStatus;
    private final String otherStatus;
    /**
     * Stored as text, not as a JSONObject, so every new JSONObject(extra) starts clean and the put
     * calls in add never pile onto a shared object.
     */
    private final String extra;
    private final String preset;

    public StatusOverdueReportsTest(String id, String type, String status, String due, String overdueStatus, String otherStatus,
            String extra, String preset) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.due = due;
        this.overdueStatus = overdueStatus;
        this.otherStatus = otherStatus;
        this.extra = extra;
        this.preset = preset;
    }

    @Test
    public void countsByStatusWithItsOverdueRow() {
        // Presets make their own lists, so the list lookup may reuse a preset list of the type
        // instead of creating one.
        String site = site("status", preset);
        String list = list(site, type);
        // Worked case: the overdue status with PAST is overdue, while the overdue status with
        // FUTURE and the other status with PAST are not. That gives counts of 2, 1 and 1.
        add(list, overdueStatus, PAST);
        add(list, overdueStatus, FUTURE);
        add(list, otherStatus, PAST);

        JSONObject answer = report(id + "/" + site).expect(200).json();
        Map<String, JSONObject> rows = rows(answer);
        // The whole answer is the failure message, so the returned rows are visible when a count
        // is wrong.
        assertEquals(answer.toString(), 2, count(rows, overdueStatus));
        assertEquals(1, count(rows, otherStatus));
        assertEquals(1, count(rows, "overdue"));
        assertEquals("Overdue", rows.get("OVERDUE").getString("status"));
        // The extra field puts all three punch items in category PA. So OVERDUE shows PA 1 and the
        // for_action row shows PA 2.
        if (id.equals("punchlist")) {
            assertEquals("1", rows.get("OVERDUE").getString("PA"));
            assertEquals("2", rows.get(overdueStatus.toUpperCase()).getString("PA"));
            // One closed item goes into PC and one into PA. The CLOSED row must then count 2 in
            // total but only 1 under PA.
            for (String category : new String[] {"PC", "PA"}) {
                edit(item(list, type, new JSONObject()), new JSONObject().put(status, "closed").put("prop_lyse_punchCategory", category));
            }
            JSONObject closed = rows(report(id + "/" + site).expect(200).json()).get("CLOSED");
            assertEquals("2", closed.getString("count"));
            assertEquals("1", closed.getString("PA"));
        }
        if (id.equals("actionlist")) {
            // The actionlist answer maps its status column to a message key for CSV output.
            assertEquals("page.reports.column.status.label", answer.getJSONObject("csv_headings").getString("status"));
        }

        if (id.equals("punchlist")) {
            // For the punch list, an unknown site still answers 200 with no overdue items counted.
            // The count is 0 whether the row is missing or zero.
            assertEquals(0, count(rows(report(id + "/no-such-site").expect(200).json()), "overdue"));
        } else {
            assertEquals(500, report(id + "/no-such-site").code);
        }
    }

    /**
     * The extra fields are sent on both the create and the edit, and the edit adds the status and
     * due date.
     */
    private void add(String list, String value, String dueDate) {
        String node = item(list, type, new JSONObject(extra));
        edit(node, new JSONObject(extra).put(status, value).put(due, dueDate));
    }
}
