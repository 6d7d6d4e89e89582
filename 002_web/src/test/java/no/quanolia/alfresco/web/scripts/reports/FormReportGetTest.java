/*
 * Calls the form report web script over HTTP through send, which checks the status code. It reads
 * the JSON that comes back: an object per type named in the t parameters, each holding field
 * arrays named overdue and status. The test checks field labels and constraint values for the
 * issue list type, and empty arrays for a type without report forms. It then checks that a request
 * without a user is refused.
 */
package no.quanolia.alfresco.web.scripts.reports;

import static no.quanolia.alfresco.web.WebUiTestSupport.ADMIN;
import static no.quanolia.alfresco.web.WebUiTestSupport.send;
import static no.quanolia.alfresco.web.WebUiTestSupport.shareUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** GET /share/service/lyse/reports/form-report: the fields of each named type's report forms. */
public class FormReportGetTest {

    /**
     * Linear search by the name key. A field that is not there fails the test with the whole array
     * in the message, instead of returning null for a later assert to trip on.
     */
    private static JSONObject field(JSONArray fields, String name) {
        for (int i = 0; i < fields.length(); i++) {
            if (name.equals(fields.getJSONObject(i).getString("name"))) {
                return fields.getJSONObject(i);
            }
        }
        throw new AssertionError("No field " + name + " in " + fields);
    }

    @Test
    public void reportFormFieldsOfEachType() {
        // Each t parameter names one type, and the response is keyed by that type name, as the
        // lookups below show.
        String url = shareUrl() + "/lyse/reports/form-report?t1=lysedl:issueList&t2=lysedl:contract";
        JSONObject report = new JSONObject(send(ADMIN, "GET", url, null, null, 200));

        JSONObject issues = report.getJSONObject("lysedl:issueList");
        // The overdue form of issue lists is expected to hold exactly two fields, so adding or
        // removing one breaks this count.
        assertEquals(2, issues.getJSONArray("overdue").length());
        assertEquals("Due", field(issues.getJSONArray("overdue"), "prop_lysedl_issueDueDate").getString("label"));
        JSONObject status = field(issues.getJSONArray("status"), "prop_lysedl_issueStatus");
        assertEquals("Status", status.getString("label"));
        // The constraints array lists the allowed status values, and draft must be among them.
        assertTrue(status.getJSONArray("constraints").toList().contains("draft"));

        // The contract type has no report forms.
        assertEquals(0, report.getJSONObject("lysedl:contract").getJSONArray("overdue").length());
        assertEquals(0, report.getJSONObject("lysedl:contract").getJSONArray("status").length());

        // null is passed as the user, so the request goes without one and 401 is expected.
        send(null, "GET", url, null, null, 401);
    }
}
