/*
 * Creates a site with two uploaded documents as the administrator, runs the orphaned-attachment
 * patch and checks that both documents are gone.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import no.quanolia.alfresco.repo.HostTestSupport;

import org.junit.Test;

/** RemoveOrphanedAttachments deletes the documents of the administrator's sites that nothing refers to. */
public class RemoveOrphanedAttachmentsTest {

    @Test
    public void orphanedDocumentsAreDeleted() {
        String site = HostTestSupport.unique("orphans");
        HostTestSupport.createSite(HostTestSupport.ADMIN, site, "Orphans", "site-dashboard", "PUBLIC");
        String first = HostTestSupport.upload(HostTestSupport.ADMIN, site, "documentLibrary", "", "first.txt", "one");
        String second = HostTestSupport.upload(HostTestSupport.ADMIN, site, "documentLibrary", "", "second.txt", "two");
        String result = PatchTestSupport.applyFresh("patch.removeOrphanedAttachments");
        // The pattern accepts any count of deletions; what is required is that both new documents
        // then answer 404 through the node API.
        assertTrue(result, result.matches("Deleted \\d+ orphaned attachments"));
        assertEquals(404, HostTestSupport.get(HostTestSupport.ADMIN, "/api/node/" + HostTestSupport.nodePath(first)).code);
        assertEquals(404, HostTestSupport.get(HostTestSupport.ADMIN, "/api/node/" + HostTestSupport.nodePath(second)).code);
    }
}
