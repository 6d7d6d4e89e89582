/*
 * Checks that the edit-revision form of a CDL item comes back without the revision number while
 * other fields keep their values, and that the plain edit form of the same item still shows the
 * number.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ClearRevisionInformationFormFilterTest {

    @Test
    public void theNewRevisionFormOfACdlItemStartsWithoutRevisionValues() {
        String list = FormTestData.siteList(FormTestData.site("contractor-project"), "lysedl:cdlDataList");
        String item = FormTestData.create(ADMIN, "lysedl:cdlDataList", list,
                new JSONObject().put("prop_lyse_cdlRevisionNumber", "B").put("prop_cm_title", "Pump drawing"));
        JSONArray fields = new JSONArray().put("cm:title").put("lyse:cdlRevisionNumber");

        // The request matches the edit request below in item and fields; only formId differs.
        JSONObject revision = formDefinition(ADMIN, "node", item, new JSONObject().put("fields", fields).put("formId", "edit-revision"));
        // The stored "B" is missing from formData altogether, not sent as blank, while the title
        // from the same item is still filled in.
        assertFalse(revision.getJSONObject("formData").has("prop_lyse_cdlRevisionNumber"));
        assertEquals("Pump drawing", revision.getJSONObject("formData").getString("prop_cm_title"));

        JSONObject edit = formDefinition(ADMIN, "node", item, new JSONObject().put("fields", fields).put("formId", "edit"));
        assertEquals("B", edit.getJSONObject("formData").getString("prop_lyse_cdlRevisionNumber"));
    }
}
