/*
 * Posts a JSON array of two person nodeRefs to the metadata endpoint and expects one data entry
 * per nodeRef. A body that is not valid JSON must end in status 500.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.send;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GetMetadataForDataTableTest {

    @Test
    public void answersOneEntryPerNodeRef() {
        String a = unique("a");
        String b = unique("b");
        String first = createPerson(a, "A", "A", a + "@example.com").getString("nodeRef");
        String second = createPerson(b, "B", "B", b + "@example.com").getString("nodeRef");
        // The body is a plain JSON array of nodeRef strings, sent as UTF-8.
        byte[] body = new JSONArray().put(first).put(second).toString().getBytes(StandardCharsets.UTF_8);

        JSONArray data = send(ADMIN, "POST", "/api/lyse/datalist-items/metadata", "application/json", body).expect(200)
                .json().getJSONArray("data");
        // Two nodeRefs in, two entries out.
        assertEquals(2, data.length());
        JSONObject item = data.getJSONObject(0);
        // People have no workflow tasks or responsibles attached, so both arrays come back empty
        // rather than missing.
        assertEquals(0, item.getJSONArray("workflowTasks").length());
        assertEquals(0, item.getJSONArray("responsibles").length());

        // "[nope" is not valid JSON, so the endpoint fails with 500 rather than returning an empty
        // result.
        send(ADMIN, "POST", "/api/lyse/datalist-items/metadata", "application/json", "[nope".getBytes(StandardCharsets.UTF_8))
                .expect(500);
    }
}
