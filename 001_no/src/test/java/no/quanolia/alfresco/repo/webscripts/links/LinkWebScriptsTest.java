/*
 * Checks the link listings of an interface site: query list links, data list links, and their
 * union when linkType is missing or unknown. One link is hidden through the sitedatalists hide
 * call. It stays in the links listing flagged as hidden, while the datalist-links listing then
 * holds one fewer than the full count.
 */
package no.quanolia.alfresco.repo.webscripts.links;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * GET /api/lyse/links/site/{site}?linkType=, /api/lyse/links/site/{site}/links and
 * /api/lyse/links/site/{site}/datalist-links of an interface site (data list and query list links).
 */
public class LinkWebScriptsTest {

    @Test
    public void dataListAndQueryListLinksOfASiteWithTheHiddenOnes() {
        SiteListItems itf = new SiteListItems("interface-site");
        String base = "/api/lyse/links/site/" + itf.site;
        JSONArray queryLists = get(ADMIN, base + "?linkType=querylist").expect(200).json().getJSONArray("links");
        assertEquals(2, queryLists.length());
        // Query list links are checked by count and by the first label, so the order of the two
        // query lists matters.
        assertEquals("Company's Documents - Interface", queryLists.getJSONObject(0).getString("label"));
        JSONArray dataLists = get(ADMIN, base + "?linkType=datalist").expect(200).json().getJSONArray("links");
        assertTrue(dataLists.getJSONObject(0).getString("url").contains("/data-lists?list="));
        int all = get(ADMIN, base).expect(200).json().getJSONArray("links").length();
        assertEquals(dataLists.length() + queryLists.length(), all);
        // An unrecognised linkType gives the same count as no linkType at all.
        assertEquals(all, get(ADMIN, base + "?linkType=other").expect(200).json().getJSONArray("links").length());

        JSONObject hiddenLink = get(ADMIN, base + "/links").expect(200).json().getJSONArray("items").getJSONObject(0);
        // Hides the first entry of the links listing, addressed by its node path; every later row
        // is compared with this node reference.
        post(ADMIN, "/lyse/api/sitedatalists/node/" + nodePath(hiddenLink.getString("nodeRef")) + "/hide", new JSONObject()).expect(200);
        JSONArray links = get(ADMIN, base + "/links").expect(200).json().getJSONArray("items");
        assertEquals(all, links.length());
        for (int i = 0; i < links.length(); i++) {
            // Each row's hidden flag must be true exactly when its node reference is the hidden
            // link's.
            assertEquals(links.getJSONObject(i).getString("nodeRef").equals(hiddenLink.getString("nodeRef")),
                    links.getJSONObject(i).getBoolean("hidden"));
        }
        assertEquals(all - 1, get(ADMIN, base + "/datalist-links").expect(200).json().getJSONArray("links").length());
    }
}
