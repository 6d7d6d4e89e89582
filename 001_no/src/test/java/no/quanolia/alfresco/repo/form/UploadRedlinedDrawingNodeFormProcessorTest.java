/*
 * Saves the upload-redlined node form on a contractor's document item in an EPC engineering site
 * and again in a contractor project site. Each time it checks that the title is stored and that
 * the modifier is the admin user.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class UploadRedlinedDrawingNodeFormProcessorTest {

    @Test
    public void aRedlinedUploadIsSavedOnEngineeringAndContractorDrawings() {
        String engineering = FormTestData.siteList(FormTestData.site("epc-engineering-site"), "lysedl:cdlDataList");
        String drawing = FormTestData.create(ADMIN, "lysedl:cdlDataList", engineering, new JSONObject());
        // The formId field selects the upload-redlined form for this node save; the title is the
        // only other field posted.
        formProcessor(ADMIN, "node", drawing, new JSONObject().put("formId", "upload-redlined").put("prop_cm_title", "Redlined")).expect(200);
        assertEquals("Redlined", FormTestData.property(drawing, "cm:title"));
        // Saved inside a run as "System"; the modifier stays the fully authenticated user.
        assertEquals(ADMIN, FormTestData.property(drawing, "cm:modifier"));

        // The same form on a contractor's drawing (no engineering aspect) is saved as the user.
        String contractor = FormTestData.siteList(FormTestData.site("contractor-project"), "lysedl:cdlDataList");
        // Same form and the same value as above, applied to an item from a list in a site built
        // from a different preset.
        String other = FormTestData.create(ADMIN, "lysedl:cdlDataList", contractor, new JSONObject());
        formProcessor(ADMIN, "node", other, new JSONObject().put("formId", "upload-redlined").put("prop_cm_title", "Redlined")).expect(200);
        assertEquals("Redlined", FormTestData.property(other, "cm:title"));
        assertEquals(ADMIN, FormTestData.property(other, "cm:modifier"));
    }
}
