/*
 * Requests a create form for an issue list item with the fields cm:name and freetext, and checks
 * that the second field comes back as a text field named prop_freetext. It then creates an item
 * with a value posted for that field and checks that no cm:freetext property was stored.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FreeTextFieldProcessorTest {

    @Test
    public void aFormAskingForFreetextGetsATransientTextField() {
        JSONObject request = new JSONObject().put("fields", new JSONArray().put("cm:name").put("freetext"));
        JSONArray fields = formDefinition(ADMIN, "type", "lysedl:issueList", request).getJSONObject("definition").getJSONArray("fields");
        assertEquals(2, fields.length());
        assertEquals("prop_freetext", fields.getJSONObject(1).getString("name"));
        assertEquals("text", fields.getJSONObject(1).getString("dataType"));

        String list = FormTestData.list("lysedl:issueList");
        String issue = FormTestData.create(ADMIN, "lysedl:issueList", list, new JSONObject().put("prop_freetext", "stored nowhere"));
        // Reads cm:freetext on the saved item, so a value kept under that name would fail this
        // check.
        assertNull(FormTestData.property(issue, "cm:freetext"));
    }
}
