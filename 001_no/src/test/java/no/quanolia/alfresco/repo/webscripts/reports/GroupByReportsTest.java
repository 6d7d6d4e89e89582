/*
 * Runs the group-by reports, one run per parameter row, each on a new site from the row's preset.
 * Each run fills a list with two items in s1 (one past due and one due later, both with a workflow
 * id) and one past-due item in s2 without a workflow. Where the row names an ignored value, it
 * adds one more item in that status. The run then checks the counts per status, whether an overdue
 * row appears, whether the first key comes back in upper case, and a few report-specific columns.
 * Finally it runs the report on a site that does not exist. Correspondence reports switch the
 * acting user and give every item a responsible group from creation.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.FUTURE;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.PAST;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.count;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.item;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.rows;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The 25 reports that run AbstractGroupByReport's executeImpl: each on a site whose list holds two
 * items in status s1 (one overdue with a workflow, one due later), one in s2 (past due, no
 * workflow) and, where the report leaves a value out, one ignored item; then on a site that does
 * not exist.
 */
@RunWith(Parameterized.class)
public class GroupByReportsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> reports() {
        return Arrays.asList(new Object[][] {
            // id, item type, status field, s1, s2, ignored value, due-date field (null: no overdue row), rows sorted, site preset
            {"civil-action", "lysedl:civilAction", "lyse_civilActionReviewStatus", "action", "done", null, "lyse_hseDueDate", true, "civil-site"},
            {"risk-reducing-measures", "lysedl:riskReducingMeasures", "lyse_rrmStatus", "for_action", "identified_risk", null, "lyse_hseDueDate", true, "site-dashboard"},
            {"rui", "lysedl:ruiList", "lyse_ruiReviewStatus", "for_action", "new", null, "lyse_hseDueDate", true, "site-dashboard"},
            {"sja", "lysedl:sjaDataList", "lyse_sjaStatus", "for_action", "new", null, "lyse_hseDueDate", true, "site-dashboard"},
            {"hse-action", "lysedl:hseAction", "lyse_hseActionReviewStatus", "action", "done", null, "lyse_hseDueDate", true, "site-dashboard"},
            {"ias", "lysedl:iasDataList", "lyse_iasReviewStatus", "readyForApproval", "draft", null, null, false, "site-dashboard"},
            {"generic-documents", "lysedl:genericDocumentList", "lyse_genericDocumentStatus", "action", "done", null, "lyse_hseDueDate", true, "site-dashboard"},
            {"generic-actions", "lysedl:genericActionList", "lyse_genericActionReviewStatus", "action", "for_closing", null, "lyse_genericActionDueDate", true, "site-dashboard"},
            {"ncr", "lysedl:ncrList", "lysedl_ncrStatus", "review", "rejected", null, "lysedl_ncrDate", false, "site-dashboard"},
            {"irl", "lysedl:irlDataList", "lyse_irlReviewStatus", "agree", "discussionSupplier", null, "lyse_irlDueDate", false, "site-dashboard"},
            {"epb", "lysedl:epbDataList", "lyse_epbReviewStatus", "agree", "draft", null, null, false, "site-dashboard"},
            {"action-with-project", "lysedl:actionWithProject", "lyse_actionWithProjectReviewStatus", "action", "done", null, "lyse_actionWithProjectDueDate", true, "site-dashboard"},
            {"civil-measured-quantity", "lysedl:civilMeasuredQuantity", "lyse_civilMqStatus", "for_action", "for_approval", "approved", "lyse_hseDueDate", true, "civil-site"},
            {"civil-technical-queries", "lysedl:civilTechnicalQuery", "lyse_civilTqStatus", "for_clarification", "replied", null, "lyse_civilTqDueDate", false, "civil-site"},
            {"milestone", "lysedl:milestoneItem", "lysedl_milestoneStatus", "for_approval", "not_approved", "draft", "lysedl_milestoneDate", true, "site-dashboard"},
            {"civil-milestone", "lysedl:civilMilestone", "lyse_civilMilestoneStatus", "for_approval", "not_approved", "draft", "lyse_civilMilestoneDate", true, "civil-site"},
            {"correspondence", "lysedl:correspondenceItem", "lysedl_correspondenceStatus", "open", "closed", "draft", "lysedl_correspondenceDueDate", false, "contractor-project"},
            {"civil-correspondence", "lysedl:civilCorrespondenceItem", "lysedl_civilCorrespondenceStatus", "open", "closed", "draft", "lysedl_civilCorrespondenceDueDate", false, "civil-site"},
            {"mcc-packages", "lysedl:mccPackages", "lyse_mccPackagesStatus", "ready_for_fat", "new", null, "lyse_mccDueDate", true, "mcc-site"},
            {"mcc-commissioning-packages", "lysedl:mccCommissioningPackages", "lyse_mccCommissioningPackagesStatus", "commissioning_for_approval", "start", null, "lyse_mccDueDate", false, "mcc-site"},
            {"mcc-action", "lysedl:mccAction", "lyse_mccActionReviewStatus", "action", "done", null, "lyse_mccDueDate", true, "mcc-site"},
            {"mcc-safe-work-permits", "lysedl:safeWorkPermitItem", "lyse_swpStatus", "for_approval", "draft", null, null, true, "mcc-site"},
            {"mcc-cables-test-status", "lysedl:mccCables", "lyse_mccCablesTestStatus", "done", "new", null, null, true, "mcc-site"},
            {"mcc-signals-test-status-local", "lysedl:mccSignal", "lyse_mccSignalTestStatusLocal", "done", "new", null, null, true, "mcc-site"},
            {"mcc-signals-test-status-remote", "lysedl:mccSignal", "lyse_mccSignalTestStatusRemote", "done", "new", null, null, true, "mcc-site"},
        });
    }

    private final String id;
    private final String type;
    private final String status;
    private final String s1;
    private final String s2;
    private final String ignored;
    private final String due;
    private final boolean sorted;
    private final String preset;
    /**
     * Set only for correspondence types; while null, items are created with no responsible group.
     */
    private String companyGroup;
    /**
     * Items are created and edited as admin unless the run switches to a site user for
     * correspondence.
     */
    private String user = ADMIN;

    /**
     * The runner passes each row's nine values here in order; status and due arrive without prop_
     * and get it prepended, while a null due stays null to mark a report with no overdue row.
     */
    public GroupByReportsTest(String id, String type, String status, String s1, String s2, String ignored, String due, boolean sorted, String preset) {
        this.id = id;
        this.type = type;
        this.status = "prop_" + status;
        this.s1 = s1;
        this.s2 = s2;
        this.ignored = ignored;
        this.due = due == null ? null : "prop_" + due;
        this.sorted = sorted;
        this.preset = preset;
    }

    @Test
    public void groupsTheSiteListByStatusWithItsOverdueRow() {
        String site = site("report", preset);
        if (type.contains("orrespondence")) {
            // The correspondence form filter names the sender from the creator's company/contractor group.
            user = ReportTestSupport.siteUser(site);
            companyGroup = ReportTestSupport.addToRoleGroup(site, "SiteCompanyRep", user);
        }
        String list = list(site, type);
        // The two s1 items carry invoice amounts of 100 and 200, which the milestone reports later
        // sum for the s1 row.
        add(list, fields(s1, PAST, true).put("prop_lysedl_invoiceAmountNOK", "100"));
        add(list, fields(s1, FUTURE, true).put("prop_lysedl_invoiceAmountNOK", "200"));
        // Of the past-due items, only the s1 one has a workflow id, and the overdue row is
        // expected to count exactly 1.
        add(list, fields(s2, PAST, false));
        if (ignored != null) {
            add(list, fields(ignored, PAST, true));
        }

        JSONObject answer = report(id + "/" + site).expect(200).json();
        Map<String, JSONObject> rows = rows(answer);
        assertEquals(answer.toString(), 2, count(rows, s1));
        assertEquals(1, count(rows, s2));
        if (ignored != null) {
            // The ignored status must get no row of its own; row keys are compared in upper case.
            assertFalse(rows.containsKey(ignored.toUpperCase()));
        }
        // The sorted flag is checked through the first row's key: when true the key must already
        // be upper case, when false it must not be.
        String key = answer.getJSONArray("results").getJSONObject(0).getString("key");
        assertEquals(sorted, key.equals(key.toUpperCase()));
        if (due != null) {
            assertEquals(1, count(rows, "overdue"));
            assertEquals("Overdue", rows.get("OVERDUE").getString("status"));
            // Exactly three rows are expected: s1, s2 and overdue; the ignored item adds none.
            assertEquals(3, rows.size());
        } else {
            // A report without a due field must produce no overdue row.
            assertNull(rows.get("OVERDUE"));
        }
        if (id.endsWith("milestone")) {
            // Milestone reports sum the s1 invoice amounts, 100 + 200 = 300, compared with zero
            // tolerance after parsing the text value.
            assertEquals(300, Double.parseDouble(rows.get(s1.toUpperCase()).getString("amount_nok")), 0);
        }
        if (id.endsWith("correspondence")) {
            // For correspondence, the Company column of the s1 row counts both s1 items, each
            // created by the site user placed in the company representative group.
            assertEquals("2", rows.get(s1.toUpperCase()).getString("Company"));
        }
        assertEquals("page.reports.column.count.label", answer.getJSONObject("csv_headings").getString("count"));
        // For generic documents, one more item created with no fields leaves the s1 count at 2, so
        // an item carrying only the status its type gives on creation is not counted under s1.
        if (id.equals("generic-documents")) {
            item(user, list, type, new JSONObject());
            assertEquals(2, count(rows(report(id + "/" + site).expect(200).json()), s1));
        }

        JSONObject none = report(id + "/no-such-site").expect(200).json();
        // A site that does not exist gives no rows at all, unless the report has a due field; then
        // the overdue row appears alone with a count of 0.
        assertEquals(due == null ? 0 : 1, none.getJSONArray("results").length());
        assertTrue(due == null || count(rows(none), "overdue") == 0);
    }

    /** Creates the item (its type's policy sets the first status), then saves the fields on it as an edit. */
    private void add(String list, JSONObject fields) {
        // The responsible group association is added only once companyGroup is set, so
        // correspondence items have it from creation and other types never get it.
        String node = item(user, list, type, companyGroup == null ? new JSONObject()
                : new JSONObject().put("assoc_lysedl_responsibleGroups_added", companyGroup));
        ReportTestSupport.edit(user, node, fields);
    }

    /**
     * Builds the edit fields: the status always, the due date only when the report has a due
     * field, and, when asked, a workflow id made from the status value, such as activiti$action
     * for action.
     */
    private JSONObject fields(String value, String dueDate, boolean workflow) {
        JSONObject fields = new JSONObject().put(status, value);
        if (due != null) {
            fields.put(due, dueDate);
        }
        if (workflow) {
            fields.put("prop_lysedl_workflowId", "activiti$" + value);
        }
        return fields;
    }
}
