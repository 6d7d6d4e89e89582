/*
 * Checks the company-user endpoint's flags for the calling user: ADMIN gets isAdminUser true, and
 * a new user who belongs to no site gets false for both isCompanyUser and isAdminUser.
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

public class IsCompanyUserWebScriptTest {

    @Test
    public void answersTheFlagsOfTheCurrentUser() {
        String user = unique("user");
        createPerson(user, "Site", "Less", user + "@example.com");

        // The flags describe whoever makes the request; no user name is passed.
        JSONObject admin = get(ADMIN, "/api/lyse/forms/is-company-user").expect(200).json();
        assertTrue(admin.getBoolean("isAdminUser"));
        // The new user was added to no site or group, so both flags must be false.
        JSONObject plain = get(user, "/api/lyse/forms/is-company-user").expect(200).json();
        assertFalse(plain.getBoolean("isCompanyUser"));
        assertFalse(plain.getBoolean("isAdminUser"));
    }
}
