/*
 * Reads the query lists of an interface site and of a contractor site. The interface site has two
 * in a fixed order: the first over the cdl item type with the interfaceDocuments query type, the
 * second over the company's documents type. The contractor site answers 200 with an empty array.
 */
package no.quanolia.alfresco.repo.webscripts.querylists;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/** GET /api/lyse/sites/{site}/querylists: an interface site's two query lists; a contractor site has none. */
public class GetQueryListsBySiteWebscriptTest {

    @Test
    public void theQueryListsOfTheSitesPreset() {
        SiteListItems itf = new SiteListItems("interface-site");
        JSONArray lists = get(ADMIN, "/api/lyse/sites/" + itf.site + "/querylists").expect(200).json().getJSONArray("querylists");
        // Entries are checked by index, so their order is part of what is tested.
        assertEquals(2, lists.length());
        JSONObject documents = lists.getJSONObject(0);
        assertEquals("Interface Documents", documents.getString("queryListName"));
        assertEquals("lysedl:cdlDataList", documents.getString("itemType"));
        assertEquals("interfaceDocuments", documents.getString("queryType"));
        assertEquals("lysedl:companysDocumentDataList", lists.getJSONObject(1).getString("itemType"));

        SiteListItems epc = new SiteListItems("contractor-project");
        assertEquals(0, get(ADMIN, "/api/lyse/sites/" + epc.site + "/querylists").expect(200).json().getJSONArray("querylists").length());
    }
}
