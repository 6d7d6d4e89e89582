/*
 * Checks that the status choices in an issue's edit form depend on the issue's purpose. An
 * information issue may only be draft or closed, while an action issue gets all five statuses.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class IssueListStatusTest {

    @Test
    public void anIssueForInformationCanOnlyBeDraftOrClosed() {
        String list = FormTestData.list("lysedl:issueList");
        String information = FormTestData.create(ADMIN, "lysedl:issueList", list,
                new JSONObject().put("prop_lysedl_issuePurpose", "information"));
        assertEquals(Set.of("draft", "closed"), statusOptions(information));

        String action = FormTestData.create(ADMIN, "lysedl:issueList", list, new JSONObject().put("prop_lysedl_issuePurpose", "action"));
        assertEquals(Set.of("draft", "action", "done", "for_closing", "closed"), statusOptions(action));
    }

    private static Set<String> statusOptions(String issue) {
        // Both the purpose and the status fields are requested; only the status field's constraint
        // is read below.
        JSONObject request = new JSONObject().put("fields", new JSONArray().put("lysedl:issuePurpose").put("lysedl:issueStatus"));
        JSONArray fields = formDefinition(ADMIN, "node", issue, request).getJSONObject("definition").getJSONArray("fields");
        Set<String> options = new TreeSet<String>();
        for (int i = 0; i < fields.length(); i++) {
            if ("prop_lysedl_issueStatus".equals(fields.getJSONObject(i).getString("name"))) {
                // The status field's first constraint carries the allowed values. Collecting them
                // into a set makes the comparison ignore their order and any duplicates.
                JSONArray allowed = fields.getJSONObject(i).getJSONArray("constraints").getJSONObject(0)
                        .getJSONObject("parameters").getJSONArray("allowedValues");
                for (int j = 0; j < allowed.length(); j++) {
                    options.add(allowed.getString(j));
                }
            }
        }
        return options;
    }
}
