/*
 * Checks that the generic text fields of a generic action list item take their labels from the
 * list they belong to, and that a field whose enabled flag is not set on the list is dropped. The
 * list is reached through the destination in a create form and through the item in an edit form.
 * With no destination, the field stays in the form.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GenericPropertiesLabelFilterTest {

    @Test
    public void genericFieldsTakeTheListsLabelsAndDisabledOnesAreHidden() {
        String list = FormTestData.siteList(FormTestData.site("site-dashboard"), "lysedl:genericActionList");
        // Only property 1 is enabled and labelled on the list; property 2 gets no settings, so it
        // is the one expected to vanish.
        FormTestData.setProperty(list, "lyse:genericTextProperty1Enabled", Boolean.TRUE);
        FormTestData.setProperty(list, "lyse:genericTextPropertyLabel1", "Vendor");
        JSONArray fields = new JSONArray().put("cm:name").put("lyse:genericTextProperty1").put("lyse:genericTextProperty2");

        Map<String, String> create = labels(formDefinition(ADMIN, "type", "lysedl:genericActionList",
                new JSONObject().put("fields", fields).put("destination", list)));
        assertEquals("Vendor", create.get("prop_lyse_genericTextProperty1"));
        assertFalse(create.containsKey("prop_lyse_genericTextProperty2"));

        String item = FormTestData.create(ADMIN, "lysedl:genericActionList", list, new JSONObject());
        Map<String, String> edit = labels(formDefinition(ADMIN, "node", item, new JSONObject().put("fields", fields)));
        assertEquals("Vendor", edit.get("prop_lyse_genericTextProperty1"));
        assertFalse(edit.containsKey("prop_lyse_genericTextProperty2"));

        // Without a destination there is no list to read the flags from, and property 2 is
        // expected to remain.
        Map<String, String> noDestination = labels(formDefinition(ADMIN, "type", "lysedl:genericActionList",
                new JSONObject().put("fields", fields)));
        assertTrue(noDestination.containsKey("prop_lyse_genericTextProperty2"));
    }

    /**
     * Maps each returned field's name to its label, so a hidden field shows up as a missing key.
     */
    private static Map<String, String> labels(JSONObject form) {
        JSONArray fields = form.getJSONObject("definition").getJSONArray("fields");
        Map<String, String> labels = new HashMap<String, String>();
        for (int i = 0; i < fields.length(); i++) {
            labels.put(fields.getJSONObject(i).getString("name"), fields.getJSONObject(i).getString("label"));
        }
        return labels;
    }
}
