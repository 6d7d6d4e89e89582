/*
 * Checks the company-base endpoint's flags: ADMIN is reported as an admin user, and a new user
 * with an empty destination is neither a company-base user nor an admin user.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class IsCompanyBaseUserWebScriptTest {

    @Test
    public void isFalseWithoutADestination() {
        String user = unique("user");
        createPerson(user, "Base", "Less", user + "@example.com");

        // ADMIN is asked without any destination parameter and still gets isAdminUser true.
        assertTrue(get(ADMIN, "/api/lyse/forms/is-company-user-base").expect(200).json().getBoolean("isAdminUser"));
        // The destination parameter is present but empty.
        JSONObject plain = get(user, "/api/lyse/forms/is-company-user-base?destination=").expect(200).json();
        assertFalse(plain.getBoolean("isCompanyBaseUser"));
        assertFalse(plain.getBoolean("isAdminUser"));
    }
}
