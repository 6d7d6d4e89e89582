/*
 * Requests a data list template by file name and checks the template object returned: its file
 * name, its FreeMarker path and its default flag.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class GetDatalistTemplateWebScriptTest {

    @Test
    public void answersTheTemplateOfAFileName() {
        // The file name is the last path segment of the request.
        JSONObject template = get(ADMIN, "/api/lyse/datalist-template/IssueReport.ftl").expect(200).json()
                .getJSONObject("template");
        assertEquals("IssueReport.ftl", template.getString("filename"));
        assertEquals("IssueReport.ftl", template.getString("ftlPath"));
        // A template found by this name is not flagged as the default template.
        assertFalse(template.getBoolean("isDefaultTemplate"));
    }
}
