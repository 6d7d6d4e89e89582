package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new user's document library opens as a table (read from the host's preferences endpoint). */
public class SetUserPrefsPolicyTest {

    @Test
    public void newUserGetsTableView() {
        String user = unique("user");
        createPerson(user, "Kari", "Nordmann", user + "@example.com");

        // The key is read at the top level of the returned preferences. The person was only just
        // created, so the value must be set at creation.
        Object view = get(user, "/api/people/" + user + "/preferences").expect(200).json()
                .get("org.alfresco.share.documentList.viewRendererName");
        assertEquals("table", view);
    }
}
