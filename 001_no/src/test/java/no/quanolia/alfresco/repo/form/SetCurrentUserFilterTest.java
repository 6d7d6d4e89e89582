/*
 * Checks that the user who opens or saves a civil technical query create form becomes its
 * initiator. The form prefills that person's node reference, and saving with no initiator posted
 * links the person. Posting the person as removed leaves no initiator.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Test;

public class SetCurrentUserFilterTest {

    @Test
    public void theUserCreatingATechnicalQueryIsItsInitiator() {
        String user = unique("engineer");
        String person = createPerson(user, "Per", "Hansen", user + "@example.com").getString("nodeRef");
        JSONObject formData = formDefinition(user, "type", "lysedl:civilTechnicalQuery", new JSONObject()).getJSONObject("formData");
        // The form data holds the person's node reference, not the user name.
        assertEquals(person, formData.getString("assoc_lyse_civilTqInitiatorUsers"));

        String list = FormTestData.list("lysedl:civilTechnicalQuery");
        String query = FormTestData.create(user, "lysedl:civilTechnicalQuery", list, new JSONObject());
        assertEquals(List.of(person), initiators(query));

        // Posting the person under the _removed key is expected to override the default, leaving
        // no initiator.
        String removed = FormTestData.create(user, "lysedl:civilTechnicalQuery", list,
                new JSONObject().put("assoc_lyse_civilTqInitiatorUsers_removed", person));
        assertTrue(initiators(removed).isEmpty());
    }

    /**
     * Collects the target node references of the initiator associations as strings. It runs as
     * system, and the null return only satisfies the work's return type.
     */
    private static List<String> initiators(String query) {
        List<String> targets = new ArrayList<String>();
        AuthenticationUtil.runAsSystem(() -> {
            for (AssociationRef assoc : FormTestData.nodeService().getTargetAssocs(new NodeRef(query),
                    FormTestData.qname("lyse:civilTqInitiatorUsers"))) {
                targets.add(assoc.getTargetRef().toString());
            }
            return null;
        });
        return targets;
    }
}
