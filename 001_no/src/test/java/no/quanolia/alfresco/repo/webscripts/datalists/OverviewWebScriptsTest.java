/*
 * Builds a commissioning package on an MCC site that links two MC packages, North and South. It
 * also adds two punch items on a contractor site, each tied to one of those MC packages, and then
 * reads both overviews. The MC packages overview is sorted by area descending, so South comes
 * before North, and North's FAT flag, planned date and missing contract are checked in their
 * display form. The punch items overview of the commissioning package gathers the punch items of
 * its MC packages. Given one MC package, it lists only that package's items, and given a punch
 * item, it lists none.
 */
package no.quanolia.alfresco.repo.webscripts.datalists;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/** GET /api/lyse/mc-packages-overview and /api/lyse/punch-items-overview of an MCC commissioning package. */
public class OverviewWebScriptsTest {

    @Test
    public void theMcPackagesOfACommissioningPackageAndTheirPunchItems() {
        SiteListItems mcc = new SiteListItems("mcc-site");
        SiteListItems epc = new SiteListItems("contractor-project");
        // North carries the fields whose display form is checked below: a true FAT flag and a
        // planned timestamp.
        String north = mcc.item("lysedl:mccPackages", new JSONObject().put("prop_lyse_mccPackagesArea", "North")
                .put("prop_lyse_mccPackagesFAT", "true").put("prop_lyse_mccPackagesMCPlanned", "2016-10-11T10:00:00.000Z"));
        String south = mcc.item("lysedl:mccPackages", new JSONObject().put("prop_lyse_mccPackagesArea", "South"));
        String commissioning = mcc.item("lysedl:mccCommissioningPackages",
                new JSONObject().put("assoc_lyse_mccCommissioningPackagesMCPackages_added", north + "," + south));
        String first = epc.item("lysedl:punchList", new JSONObject().put("prop_lyse_punchCategory", "A")
                .put("prop_lyse_punchDueDate", "2017-04-06T10:00:00.000Z").put("assoc_lyse_punchMCPackage_added", north));
        String second = epc.item("lysedl:punchList", new JSONObject().put("prop_lyse_punchCategory", "B").put("assoc_lyse_punchMCPackage_added", south));

        JSONArray packages = get(ADMIN, "/api/lyse/mc-packages-overview?nodeRef=" + commissioning + "&sort=area&dir=desc").expect(200)
                .json().getJSONArray("mcPackages");
        assertEquals(2, packages.length());
        assertEquals(south, packages.getJSONObject(0).getString("noderef"));
        JSONObject northPackage = packages.getJSONObject(1);
        assertEquals("Yes", northPackage.getString("fat"));
        // The stored ISO timestamp comes back as a date without its time, and an unset contract
        // shows as the text (none).
        assertEquals("Oct 11, 2016", northPackage.getString("mcplanned"));
        assertEquals("(none)", northPackage.getString("contract"));

        JSONArray punchItems = get(ADMIN, "/api/lyse/punch-items-overview?nodeRef=" + commissioning + "&sort=punchCategory&dir=desc")
                .expect(200).json().getJSONArray("punchItems");
        assertEquals(2, punchItems.length());
        // Sorted by punch category descending, B (the second item) comes first and A (the first)
        // second; only the first item has a due date.
        assertEquals(second, punchItems.getJSONObject(0).getString("noderef"));
        assertEquals("Apr 6, 2017", punchItems.getJSONObject(1).getString("duedate"));
        // Asked for the North MC package itself, the overview lists the one punch item tied to it;
        // asked for a punch item, it returns an empty array.
        assertEquals(first, get(ADMIN, "/api/lyse/punch-items-overview?nodeRef=" + north).expect(200).json()
                .getJSONArray("punchItems").getJSONObject(0).getString("noderef"));
        assertEquals(0, get(ADMIN, "/api/lyse/punch-items-overview?nodeRef=" + first).expect(200).json().getJSONArray("punchItems").length());
    }
}
