/*
 * Checks that the create form for an issue list item prefills the due date with the current time,
 * and that a generic action create form gets no issue due date.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONObject;
import org.junit.Test;

public class NowDateTest {

    @Test
    public void createFormOfAnIssueGetsTodayAsDueDate() {
        // The due date must fall between one second before the request and the moment after it.
        long before = System.currentTimeMillis() - 1000;
        JSONObject issue = formDefinition(ADMIN, "type", "lysedl:issueList", new JSONObject()).getJSONObject("formData");
        long dueDate = ISO8601DateFormat.parse(issue.getString("prop_lysedl_issueDueDate")).getTime();
        assertTrue(dueDate >= before && dueDate <= System.currentTimeMillis());

        JSONObject other = formDefinition(ADMIN, "type", "lysedl:genericActionList", new JSONObject()).getJSONObject("formData");
        assertFalse(other.has("prop_lysedl_issueDueDate"));
    }
}
