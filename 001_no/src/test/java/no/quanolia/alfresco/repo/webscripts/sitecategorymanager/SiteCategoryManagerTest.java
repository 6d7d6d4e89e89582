/*
 * Walks the category API through a whole lifecycle on a new contractor-project site. It counts the
 * roots, adds a root with two children and renames the root. It then checks that a non-member gets
 * 401 on create and delete, and finally has admin delete the root. Every category request after
 * the first addresses the node through nodePath of the nodeRef the create answered with.
 */
package no.quanolia.alfresco.repo.webscripts.sitecategorymanager;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.delete;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.put;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/** GET, POST, PUT and DELETE of /lyse/api/sitecategories: a site's category tree edited by an administrator. */
public class SiteCategoryManagerTest {

    @Test
    public void aCategoryIsAddedWithChildrenRenamedAndDeleted() {
        SiteListItems epc = new SiteListItems("contractor-project");
        String outsider = unique("outsider");
        createPerson(outsider, "Carl", "Moe", outsider + "@example.com");
        String categories = "/lyse/api/sitecategories/" + epc.site;
        // The site may already have root categories, so later checks compare against this count
        // plus one.
        int roots = get(ADMIN, categories).expect(200).json().getInt("totalResults");

        String zones = post(ADMIN, categories + "/category", new JSONObject().put("name", "Zones")).expect(200).json().getString("nodeRef");
        String path = categories + "/category/" + nodePath(zones);
        post(ADMIN, path, new JSONObject().put("name", "North")).expect(200);
        post(ADMIN, path, new JSONObject().put("name", "South")).expect(200);
        // Children are read through a path without the site segment.
        JSONArray children = get(ADMIN, "/lyse/api/sitecategories/category/" + nodePath(zones)).expect(200).json().getJSONArray("items");
        assertEquals(2, children.length());
        // The assertion depends on North being listed first.
        assertEquals("North", children.getJSONObject(0).getString("name"));
        assertFalse(children.getJSONObject(0).getBoolean("hasChildren"));
        assertEquals(roots + 1, get(ADMIN, categories).expect(200).json().getInt("totalResults"));

        assertEquals("Areas", put(ADMIN, path, new JSONObject().put("name", "Areas")).expect(200).json().getString("name"));
        assertTrue(names(get(ADMIN, categories).expect(200).json().getJSONArray("items")).contains("|Areas|"));
        // The outsider exists as a person but was never added to the site.
        post(outsider, categories + "/category", new JSONObject().put("name", "Nope")).expect(401);
        delete(outsider, path).expect(401);

        // After deleting the root, the renamed name must be gone from the root list.
        assertEquals("message.deleteCategory.success", delete(ADMIN, path).expect(200).json().getString("messageKey"));
        assertFalse(names(get(ADMIN, categories).expect(200).json().getJSONArray("items")).contains("|Areas|"));
    }

    /**
     * Joins the names with '|' on both sides, so contains("|Areas|") matches only a whole name.
     */
    private static String names(JSONArray items) {
        StringBuilder names = new StringBuilder("|");
        for (int i = 0; i < items.length(); i++) {
            names.append(items.getJSONObject(i).getString("name")).append('|');
        }
        return names.toString();
    }
}
