package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.send;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RevokeDocumentWebScriptTest {

    @Test
    public void acceptsAnEmptyListAndRejectsBrokenJson() {
        JSONObject body = new JSONObject().put("nodes", new JSONArray()).put("comment", "none");
        assertTrue(post(ADMIN, "/lyse/api/revoke-document", body).expect(200).json().getBoolean("success"));
        send(ADMIN, "POST", "/lyse/api/revoke-document", "application/json", "{nodes".getBytes(StandardCharsets.UTF_8))
                .expect(400);
    }
}
