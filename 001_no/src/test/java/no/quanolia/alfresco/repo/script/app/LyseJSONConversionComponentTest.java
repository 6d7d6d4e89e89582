/*
 * Checks that the Delete permission the document library reports for a document flips to false
 * once a contractor's document item linking that document is approved. The item is created with
 * the document attached, deletability is read once, the item's review status is set through the
 * form processor, and deletability is read again.
 */
package no.quanolia.alfresco.repo.script.app;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

import org.json.JSONObject;
import org.junit.Test;

/** The document library's node JSON: a document of an approved contractor's document item may not be deleted. */
public class LyseJSONConversionComponentTest {

    @Test
    public void documentOfApprovedItemCannotBeDeleted() {
        // SiteListItems creates a site with the given preset; its site field holds the short name
        // used for the upload.
        SiteListItems site = new SiteListItems("contractor-project");
        String document = upload(ADMIN, site.site, "documentLibrary", "", "drawing.txt", "Drawing");
        // The "_added" association field links the uploaded document to the new item.
        String item = site.item("lysedl:cdlDataList", new JSONObject().put("assoc_lyse_cdlDocument_added", document));
        assertTrue(deletable(document));

        // Only the review status is changed; the document itself is left alone, so the flip comes
        // from the item's status.
        formProcessor(ADMIN, "node", item, new JSONObject().put("prop_lyse_cdlReviewStatus", "approved")).expect(200);
        assertFalse(deletable(document));
    }

    /**
     * Reads the doclib2 node JSON as ADMIN and returns its permissions.user.Delete flag.
     */
    private static boolean deletable(String document) {
        JSONObject node = get(ADMIN, "/slingshot/doclib2/node/" + nodePath(document)).expect(200).json().getJSONObject("item").getJSONObject("node");
        return node.getJSONObject("permissions").getJSONObject("user").getBoolean("Delete");
    }
}
