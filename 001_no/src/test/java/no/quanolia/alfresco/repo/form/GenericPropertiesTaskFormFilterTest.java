/*
 * Checks that the task form of a started generic action takes its generic field labels from the
 * list that holds the action's item, as the item forms do. It also checks that the field whose
 * enabled flag is unset is hidden.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GenericPropertiesTaskFormFilterTest {

    @Test
    public void theTaskFormOfAGenericActionTakesTheListsLabels() {
        GenericActionTasks tasks = new GenericActionTasks();
        // The list is the item's primary parent; it is read as system because the fixture leaves
        // no user logged in.
        String list = AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getPrimaryParent(tasks.item).getParentRef().toString());
        FormTestData.setProperty(list, "lyse:genericTextProperty1Enabled", Boolean.TRUE);
        FormTestData.setProperty(list, "lyse:genericTextPropertyLabel1", "Vendor");

        JSONArray fields = formDefinition(tasks.responsible(), "task", tasks.taskOf(tasks.responsible()), new JSONObject())
                .getJSONObject("definition").getJSONArray("fields");
        Map<String, String> labels = new HashMap<String, String>();
        for (int i = 0; i < fields.length(); i++) {
            labels.put(fields.getJSONObject(i).getString("name"), fields.getJSONObject(i).getString("label"));
        }
        assertEquals("Vendor", labels.get("prop_lyse_genericTextProperty1"));
        // Property 2 has no enabled flag on the list, so no label is expected for it.
        assertEquals(null, labels.get("prop_lyse_genericTextProperty2"));
    }
}
