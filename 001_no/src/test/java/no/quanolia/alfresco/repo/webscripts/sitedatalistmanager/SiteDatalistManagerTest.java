/*
 * Follows one configured list type through its lifecycle on a new contractor-project site. The
 * issue list is listed with a null nodeRef before it exists. A site collaborator gets 401 on
 * create and on hide, while admin creates the list, hides it, gets 400 on a second hide, and shows
 * it again. Each check re-reads the GET answer and picks the entry by type with find.
 */
package no.quanolia.alfresco.repo.webscripts.sitedatalistmanager;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * GET /lyse/api/sitedatalists/{site}, POST /lyse/api/sitedatalists/{site} (a configured list not yet made)
 * and POST /lyse/api/sitedatalists/node/{ref}/{hide|show}.
 */
public class SiteDatalistManagerTest {

    @Test
    public void aConfiguredListIsCreatedThenHiddenAndShown() {
        SiteListItems epc = new SiteListItems("contractor-project");
        String member = unique("member");
        createPerson(member, "Anna", "Berg", member + "@example.com");
        addSiteMember(epc.site, member, "SiteCollaborator");
        String lists = "/lyse/api/sitedatalists/" + epc.site;
        JSONObject before = find(get(ADMIN, lists).expect(200).json().getJSONArray("items"), "lysedl:issueList");
        // Before creation the configured entry is listed, but its nodeRef is JSON null.
        assertTrue(before.isNull("nodeRef"));

        JSONObject issues = new JSONObject().put("type", "lysedl:issueList").put("name", "Issues").put("title", "Issues").put("description", "");
        post(member, lists, issues).expect(401);
        // The post body gives the type, name, title and an empty description.
        assertEquals("message.create.datalist.success", post(ADMIN, lists, issues).expect(200).json().getString("messageKey"));
        JSONObject created = find(get(ADMIN, lists).expect(200).json().getJSONArray("items"), "lysedl:issueList");
        assertEquals("Issues", created.getString("title"));
        // hidden comes back as the string "false", not as a boolean.
        assertEquals("false", created.getString("hidden"));

        String visibility = "/lyse/api/sitedatalists/node/" + nodePath(created.getString("nodeRef"));
        post(member, visibility + "/hide", new JSONObject()).expect(401);
        assertEquals("message.hide.success", post(ADMIN, visibility + "/hide", new JSONObject()).expect(200).json().getString("messageKey"));
        // Hiding a list that is already hidden answers 400.
        post(ADMIN, visibility + "/hide", new JSONObject()).expect(400);
        assertEquals("true", find(get(ADMIN, lists).expect(200).json().getJSONArray("items"), "lysedl:issueList").getString("hidden"));
        post(ADMIN, visibility + "/show", new JSONObject()).expect(200);
        assertEquals("false", find(get(ADMIN, lists).expect(200).json().getJSONArray("items"), "lysedl:issueList").getString("hidden"));
    }

    /**
     * Returns the first entry of the type. If there is none, it throws AssertionError so the test
     * fails with the type in its message.
     */
    private static JSONObject find(JSONArray items, String type) {
        for (int i = 0; i < items.length(); i++) {
            if (type.equals(items.getJSONObject(i).optString("type"))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("No list of " + type);
    }
}
