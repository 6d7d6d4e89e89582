/*
 * Imports the start-up data once for the class, then runs one or two patches per test against the
 * imported sites. Each test reads nodes back as JSON to check their properties, types and aspects.
 * Tests pin either the result text or what holds for the items found at known paths under SITES,
 * such as the Issues, Meetings, NEC and Contractors Documents lists.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.SITES;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.applyFresh;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.child;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.children;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.hasAspect;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.node;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Patches applied to the sites and list items of the start-up data file (patches/patch-data.xml). */
public class SiteDataPatchesTest {

    /**
     * Runs once before any test; every test below reads the sites this import creates.
     */
    @BeforeClass
    public static void importData() {
        PatchTestSupport.importData();
    }

    @Test
    public void sitesBecomePrivate() {
        // pd-if must still be public before the patch, so the patch has something to change.
        assertEquals("PUBLIC", read(node(SITES + "pd-if")).getJSONObject("properties").getString("st:siteVisibility"));
        String result = applyFresh("patch.sitesPrivateVisibility");
        assertTrue(result, result.matches("Set \\d+ sites' visibility to private"));
        // After the patch, each of the five listed sites must be private; the count in the result
        // is not pinned.
        for (String site : new String[] {"pd-epc-a", "pd-epc-b", "pd-hse", "pd-if", "pd-proj"}) {
            assertEquals(site, "PRIVATE", read(node(SITES + site)).getJSONObject("properties").getString("st:siteVisibility"));
        }
    }

    @Test
    public void issueListItemsGetTheActionListProperties() {
        // The patch must report 4 items; every item in the Issues lists of the two EPC sites below
        // must then carry the aspect.
        assertEquals("Added the action list properties to 4 issue list items.", applyFresh("patch.addActionAspectToIssueList"));
        for (String site : new String[] {"pd-epc-a", "pd-epc-b"}) {
            for (NodeRef item : children(SITES + site + "/cm:dataLists/cm:Issues")) {
                assertTrue(hasAspect(read(item), "lyse:actionListCommonPropertiesAspect"));
            }
        }
    }

    @Test
    public void epcAndInterfaceListItemsAreMarkedAsMeetingRelated() {
        // The EPC patch marks the EPC list items but must leave the interface Meetings items
        // unmarked; only the second patch marks those.
        applyFresh("patch.addMeetingAspectToEPCDatalistItemsPatch");
        assertTrue(hasAspect(read(children(child(SITES + "pd-epc-b/cm:dataLists", "Contractors Documents")).get(0)), "lyse:isMeetingAspect"));
        assertFalse(hasAspect(read(children(SITES + "pd-if/cm:dataLists/cm:Meetings").get(0)), "lyse:isMeetingAspect"));
        applyFresh("patch.addMeetingAspectToInterfaceDatalistItemsPatch");
        for (NodeRef item : children(SITES + "pd-if/cm:dataLists/cm:Meetings")) {
            assertTrue(hasAspect(read(item), "lyse:isMeetingAspect"));
        }
    }

    @Test
    public void contractorDocumentsReplicateTheSiteShortName() {
        // The count of 6 covers the contractor document items in the data; only those of pd-epc-a
        // are checked one by one.
        assertEquals("Added the replicate short name aspect to 6 contractor document items.",
                applyFresh("patch.CDLAddReplicateShortnameAspectPatch"));
        for (NodeRef item : children(child(SITES + "pd-epc-a/cm:dataLists", "Contractors Documents"))) {
            assertTrue(hasAspect(read(item), "lyse:replicateShortname"));
        }
    }

    @Test
    public void meetingListsBecomeHseMeetingLists() {
        // The EPC patch changes the list's item type; the interface patch must change both the
        // list's item type and the type of each item in it.
        applyFresh("patch.updateEpcMeetingDataListItemTypeToHsePatch");
        JSONObject epcList = read(node(SITES + "pd-epc-a/cm:dataLists/cm:Meetings"));
        assertEquals("lysedl:hseMeetingList", epcList.getJSONObject("properties").getString("dl:dataListItemType"));
        applyFresh("patch.updateInterfaceMeetingDataListItemTypeToHsePatch");
        assertEquals("lysedl:hseMeetingList", read(node(SITES + "pd-if/cm:dataLists/cm:Meetings"))
                .getJSONObject("properties").getString("dl:dataListItemType"));
        for (NodeRef item : children(SITES + "pd-if/cm:dataLists/cm:Meetings")) {
            assertEquals("lysedl:hseMeetingList", read(item).getString("type"));
        }
    }

    @Test
    public void necItemsGetTheirNameAsHeading() {
        NodeRef crane = child(SITES + "pd-hse/cm:dataLists/cm:NEC", "Crane lift");
        // The patch reports 4 NEC items checked, and the Crane lift item must end with its name as
        // its heading.
        assertEquals("Checked the heading of 4 NEC items.", applyFresh("patch.addNecHeadingProperty"));
        assertEquals("Crane lift", read(crane).getJSONObject("properties").getString("lyse:hseNecHeading"));
    }

    @Test
    public void attachmentsOfClosedSjaItemsAreLocked() {
        // Attachments of the closed and reviewed SJA items must get the locked aspect, while that
        // of the open item must not.
        applyFresh("patch.addLockToSjaAttachments");
        assertTrue(hasAspect(read(child(SITES + "pd-hse/cm:documentLibrary", "sja-closed.txt")), "lyse:locked"));
        assertTrue(hasAspect(read(child(SITES + "pi-hse/cm:documentLibrary", "sja-reviewed.txt")), "lyse:locked"));
        assertFalse(hasAspect(read(child(SITES + "pd-hse/cm:documentLibrary", "sja-open.txt")), "lyse:locked"));
    }

    @Test
    public void civilSitesGetTheLinkToTheDrawingsQueryList() {
        // Only the drawing count is pinned, and the civil site pl-civ must end with exactly one
        // link in its links container.
        String result = applyFresh("patch.addQueryListLinksToQueryListSites");
        assertTrue(result, result.endsWith(" and 1 drawing links."));
        assertEquals(1, children(SITES + "pl-civ/cm:links").size());
    }
}
