package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static org.junit.Assert.assertEquals;

import org.alfresco.service.cmr.preference.PreferenceService;
import org.junit.Test;

/** A new user's document library opens as a table. */
public class SetUserPrefsPolicyTest {

    @Test
    public void newUserGetsTableView() {
        String user = unique("user");
        createPerson(user, "Kari", "Nordmann", user + "@example.com");

        Object view = asAdmin(() -> ((PreferenceService) bean("PreferenceService")).getPreferences(user)
                .get("org.alfresco.share.documentList.viewRendererName"));
        assertEquals("table", view);
    }
}
