/*
 * Creates two contractor's document items as admin in one site and checks what the create pipeline
 * adds to them. Each gets review status draft, the site short name, a linked document library
 * folder, and a locked placeholder document whose name carries a running number. Deleting the
 * first item removes its placeholder and posts a cdl-deleted activity on the site.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.activities;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.deleteNode;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.exists;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.nodeService;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Test;

/**
 * A contractor's document item (CdlPolicies, reached through the create pipeline): start status,
 * the site short name (ReplicateShortnameAspect), its document library folder and its locked
 * placeholder document, which goes with its item.
 */
public class CdlPoliciesTest {

    @Test
    public void cdlItemsGetFolderAndProtectedPlaceholder() {
        String site = site("cdl", "contractor-project");
        NodeRef cdlList = list(site, "Contractor's Documents");
        NodeRef first = newItem(ADMIN, cdlList, LyseDatalistModel.TYPE_CDL_LIST, LyseModel.PROP_CDL_AREA_SYSTEM, "Piping");
        NodeRef second = newItem(ADMIN, cdlList, LyseDatalistModel.TYPE_CDL_LIST, LyseModel.PROP_CDL_AREA_SYSTEM, "Cables");

        assertEquals("draft", prop(first, LyseModel.PROP_CDL_REVIEW_STATUS));
        assertEquals(site, prop(first, LyseModel.PROP_SHORTNAME));
        NodeRef folder = target(first, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);
        // The linked folder is named with the item node's id.
        assertEquals(first.getId(), prop(folder, ContentModel.PROP_NAME));
        NodeRef placeholder = target(first, LyseModel.ASSOC_CDL_DOCUMENT);
        // Placeholders are numbered in the order the items were created: 1-fileholder.txt for the
        // first item and 2-fileholder.txt for the second.
        assertEquals("1-fileholder.txt", prop(placeholder, ContentModel.PROP_NAME));
        assertEquals("2-fileholder.txt", prop(target(second, LyseModel.ASSOC_CDL_DOCUMENT), ContentModel.PROP_NAME));
        assertTrue(asAdmin(() -> nodeService().hasAspect(placeholder, LyseModel.ASPECT_LOCKED)));

        deleteNode(ADMIN, first);
        // The placeholder goes with its item, so it must no longer exist once the item is deleted.
        assertFalse(exists(placeholder));
        assertTrue(activities(site).contains("no.quanolia.datalist.cdl-deleted"));
    }

    /**
     * Returns the first target of the association on the item; an item without such an association
     * makes get(0) throw, which fails the test.
     */
    private static NodeRef target(NodeRef item, org.alfresco.service.namespace.QName assoc) {
        return asAdmin(() -> nodeService().getTargetAssocs(item, assoc).get(0).getTargetRef());
    }
}
