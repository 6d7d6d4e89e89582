/*
 * Checks the variation order, civil variation order and risk reports, none of which has an overdue
 * row. sums serves both variation order tests and builds the form field names from one prefix, so
 * both item types must use prefix+"Status", "ConsequenceNOK" and "ConsequenceEUR". After the
 * per-status report it reads the separate "-sums" report for the same site. Items are made empty
 * and then edited through add, as in the other report tests.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.count;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.edit;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.item;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.rows;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The reports with no overdue row: variation orders (rows with summed NOK/EUR consequences, and
 * the VOR/VO sums), civil variation orders, and risks. They read the site's title without a null
 * check, so a site that does not exist answers 500.
 */
public class SumReportsTest {

    @Test
    public void variationOrdersByStatusAndTheirVorAndVoSums() {
        sums("vor", "lysedl:variationOrderRequestItem", "prop_lysedl_vor");
    }

    @Test
    public void civilVariationOrdersByStatusAndTheirVorAndVoSums() {
        sums("civil-vor", "lysedl:civilVariationOrderRequestItem", "prop_lysedl_civilVor");
    }

    private static void sums(String id, String type, String prefix) {
        // Ids starting with "civil" get the civil-site preset; every other id gets
        // contractor-project.
        String site = site(id, id.startsWith("civil") ? "civil-site" : "contractor-project");
        String list = list(site, type);
        // Worked sums for the vor row: NOK 100 + 200 = 300 and EUR 10 + 20 = 30.
        add(list, type, new JSONObject().put(prefix + "Status", "vor").put(prefix + "ConsequenceNOK", "100").put(prefix + "ConsequenceEUR", "10"));
        add(list, type, new JSONObject().put(prefix + "Status", "vor").put(prefix + "ConsequenceNOK", "200").put(prefix + "ConsequenceEUR", "20"));
        // The vo item has no EUR value, and the vor_draft item below carries 5000 NOK.
        add(list, type, new JSONObject().put(prefix + "Status", "vo").put(prefix + "ConsequenceNOK", "1000"));
        add(list, type, new JSONObject().put(prefix + "Status", "vor_draft").put(prefix + "ConsequenceNOK", "5000"));

        JSONObject answer = report(id + "/" + site).expect(200).json();
        Map<String, JSONObject> rows = rows(answer);
        assertEquals(answer.toString(), 2, count(rows, "vor"));
        assertEquals(300, Long.parseLong(rows.get("VOR").getString("consequence_nok")));
        assertEquals(30, Long.parseLong(rows.get("VOR").getString("consequence_eur")));
        assertEquals(1, count(rows, "vo"));
        // Only the civil report gives vor_draft a row. For the plain report a missing row counts
        // as 0.
        assertEquals(id.startsWith("civil") ? 1 : 0, count(rows, "vor_draft"));
        assertEquals("page.reports.column.consequence_nok.label", answer.getJSONObject("csv_headings").getString("consequence_nok"));

        // VORANDVO covers vor and vo only: count 2 + 1 = 3, NOK 100 + 200 + 1000 = 1300, EUR 10 +
        // 20 = 30. The 5000 NOK of vor_draft is left out.
        JSONObject sums = report(id + "-sums/" + site).expect(200).json();
        JSONObject vorandvo = rows(sums).get("VORANDVO");
        assertEquals("vorandvosums", vorandvo.getString("sumlabel"));
        assertEquals("3", vorandvo.getString("count"));
        assertEquals("1300", vorandvo.getString("consequence_nok"));
        assertEquals("30", vorandvo.getString("consequence_eur"));
        // The sumlabel value is meant to be joined to this prefix to form a message key.
        assertEquals("page.reports.datatable.", sums.getJSONObject("message_keys").getJSONObject("sumlabel").getString("prefix"));

        assertEquals(500, report(id + "/no-such-site").code);
        assertEquals(500, report(id + "-sums/no-such-site").code);
    }

    @Test
    public void risksByStatus() {
        String site = site("risk", "contractor-project");
        String type = "lysedl:riskDataList";
        String list = list(site, type);
        add(list, type, new JSONObject().put("prop_lysedl_riskStatus", "action"));
        add(list, type, new JSONObject().put("prop_lysedl_riskStatus", "action"));
        add(list, type, new JSONObject().put("prop_lysedl_riskStatus", "done"));

        JSONObject answer = report("risk-management/" + site).expect(200).json();
        Map<String, JSONObject> rows = rows(answer);
        assertEquals(answer.toString(), 2, count(rows, "action"));
        assertEquals(1, count(rows, "done"));
        // The risk answer carries no csv_headings, unlike the variation order answers.
        assertFalse(answer.has("csv_headings"));
        assertEquals(500, report("risk-management/no-such-site").code);
    }

    private static void add(String list, String type, JSONObject fields) {
        edit(item(list, type, new JSONObject()), fields);
    }
}
