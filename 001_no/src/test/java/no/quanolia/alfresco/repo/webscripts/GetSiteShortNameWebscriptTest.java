/*
 * Looks up a site's short name, title and preset in two ways: from a node in the site and directly
 * by short name. A node outside any site gives empty strings, and a request without a user is
 * answered with 401.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class GetSiteShortNameWebscriptTest {

    @Test
    public void answersTheSiteOfANodeOrOfAShortName() {
        String site = unique("epc");
        // The site is private, so the lookups depend on ADMIN's access.
        createSite(ADMIN, site, "EPC site", "contractor-project", "PRIVATE");
        String document = upload(ADMIN, site, "documentLibrary", "", "plan.txt", "plan");

        // The node is the uploaded document, given as a node path in the URL.
        JSONObject byNode = get(ADMIN, "/api/lyse/" + nodePath(document) + "/site-shortname").expect(200).json();
        assertEquals(site, byNode.getString("shortName"));
        assertEquals("EPC site", byNode.getString("title"));
        assertEquals("contractor-project", byNode.getString("preset"));

        // The short name is passed as the "shortname" query parameter.
        JSONObject byName = get(ADMIN, "/api/lyse/site-shortname?shortname=" + site).expect(200).json();
        assertEquals(site, byName.getString("shortName"));
        assertEquals("contractor-project", byName.getString("preset"));

        String user = unique("user");
        // A person node lies outside every site.
        String person = createPerson(user, "Ola", "Nordmann", user + "@example.com").getString("nodeRef");
        JSONObject outside = get(user, "/api/lyse/" + nodePath(person) + "/site-shortname").expect(200).json();
        // All three fields are present but empty, so callers can read them without null checks.
        assertEquals("", outside.getString("shortName"));
        assertEquals("", outside.getString("title"));
        assertEquals("", outside.getString("preset"));

        get(null, "/api/lyse/site-shortname?shortname=" + site).expect(401);
    }
}
