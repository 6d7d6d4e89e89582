/*
 * Checks that locking a document adds the locked-from-project aspect only when the node of its
 * site carries that aspect, and that unlocking removes it. Two contractor sites are made and one
 * is marked by adding the aspect to its site node as admin. A document is uploaded to each
 * document library and then locked or unlocked through the LockService.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.nodeService;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.junit.Test;

/**
 * In a project locked from the project site, a document that is locked is marked locked from the
 * project, and unmarked when unlocked (ProjectLockPolicy); in a site that is not locked nothing is marked.
 */
public class ProjectLockPolicyTest {

    @Test
    public void lockingADocumentInALockedProjectMarksIt() {
        String locked = site("locked", "contractor-project");
        String open = site("open", "contractor-project");
        // The site is marked before the uploads, so both documents are created in a project that
        // is already locked or open.
        asAdmin(() -> {
            nodeService().addAspect(((SiteService) bean("SiteService")).getSite(locked).getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT, null);
            return null;
        });
        NodeRef plan = new NodeRef(upload(ADMIN, locked, "documentLibrary", "", "plan.txt", "plan"));
        NodeRef memo = new NodeRef(upload(ADMIN, open, "documentLibrary", "", "memo.txt", "memo"));

        lock(plan, true);
        // memo is locked too, so its missing aspect shows that the site's mark decides the
        // outcome, not the lock alone.
        lock(memo, true);
        assertTrue(has(plan));
        assertFalse(has(memo));
        lock(plan, false);
        assertFalse(has(plan));
    }

    /**
     * Puts a read-only lock on the node or removes its lock, as admin, depending on the flag.
     */
    private static void lock(NodeRef node, boolean lock) {
        LockService lockService = bean("LockService");
        asAdmin(() -> {
            if (lock) {
                lockService.lock(node, LockType.READ_ONLY_LOCK);
            } else {
                lockService.unlock(node);
            }
            return null;
        });
    }

    /**
     * Reads the aspect as admin, so the check does not depend on the current user.
     */
    private static boolean has(NodeRef node) {
        return asAdmin(() -> nodeService().hasAspect(node, LyseModel.ASPECT_LOCKED_FROM_PROJECT));
    }
}
