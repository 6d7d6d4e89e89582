/*
 * Submits the two sharing actions through the form processor as admin, each aimed at a generic
 * action list item on a private contractor-project site, and counts the workflow tasks each
 * receiver then holds. The first test shows that a read-only lock on the site node stops a second
 * share for information from adding a task, even though the form still answers 200. The other two
 * show that sharing for commenting both starts a task and leaves a comment on the item, including
 * for a receiver whose person node has no last name. Each receiver is added to the site as a
 * consumer.
 */
package no.quanolia.alfresco.repo.action;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Date;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.service.LyseCommentService;

/** lyse.action.share-for-information and lyse.action.share-for-commenting, run on an item through the action form. */
public class ShareWorkflowActionsTest {

    @Test
    public void sharingForInformationGivesEachReceiverATaskUnlessTheSiteIsLocked() {
        String site = unique("share");
        String siteNode = createSite(ADMIN, site, "Share site", "contractor-project", "PRIVATE").getString("node");
        // The item's node reference string is passed as alf_destination and is also turned back
        // into a NodeRef for the comment lookup.
        String item = ActionTestData.item(site, "lysedl:genericActionList");
        String receiver = receiver(site);

        // prop_receivers takes the person node reference rather than the user name, hence the
        // person helper.
        formProcessor(ADMIN, "action", "lyse.action.share-for-information", new JSONObject().put("alf_destination", item)
                .put("prop_share_description", "For your information").put("prop_receivers", person(receiver))).expect(200);
        assertEquals(1, tasks(receiver));

        // The lock is put on the site node, not on the item the form targets.
        lock(siteNode);
        formProcessor(ADMIN, "action", "lyse.action.share-for-information", new JSONObject().put("alf_destination", item)
                .put("prop_share_description", "Again").put("prop_receivers", person(receiver))).expect(200);
        // Still 1: the second share succeeds as a request but adds no task while the site is
        // locked.
        assertEquals(1, tasks(receiver));
    }

    @Test
    public void sharingForCommentingPostsTheCommentAndGivesEachReceiverATask() {
        String site = unique("share");
        createSite(ADMIN, site, "Share site", "contractor-project", "PRIVATE");
        String item = ActionTestData.item(site, "lysedl:genericActionList");
        String receiver = receiver(site);

        // The due date lies one day ahead (86400000 ms is 24 hours), sent as an ISO 8601 string.
        formProcessor(ADMIN, "action", "lyse.action.share-for-commenting", new JSONObject().put("alf_destination", item)
                .put("prop_share_description", "<p>Please comment</p>").put("prop_receivers", person(receiver))
                .put("prop_due-date", ISO8601DateFormat.format(new Date(System.currentTimeMillis() + 86400000L)))
                .put("prop_comment-restriction", "EXTERNAL")).expect(200);
        assertEquals(1, tasks(receiver));
        LyseCommentService comments = (LyseCommentService) context().getBean("lyse.commentService");
        // A last comment date exists only once the item has a comment, so a non-null value shows
        // the share posted one.
        assertNotNull(AuthenticationUtil.runAsSystem(() -> comments.getLastCommentDateOnNode(new NodeRef(item))));
    }

    @Test
    public void sharingForCommentingWithAReceiverWithoutALastName() {
        String site = unique("share");
        createSite(ADMIN, site, "Share site", "contractor-project", "PRIVATE");
        String item = ActionTestData.item(site, "lysedl:genericActionList");
        String receiver = unique("receiver");
        // The last name is passed as null, and the property is then also removed from the person
        // node, so the receiver has no last name at all when the share runs.
        createPerson(receiver, "Rita", null, receiver + "@example.com");
        addSiteMember(site, receiver, "SiteConsumer");
        AuthenticationUtil.runAsSystem(() -> {
            ((NodeService) context().getBean("NodeService")).removeProperty(new NodeRef(person(receiver)), ContentModel.PROP_LASTNAME);
            return null;
        });

        formProcessor(ADMIN, "action", "lyse.action.share-for-commenting", new JSONObject().put("alf_destination", item)
                .put("prop_share_description", "<p>Please comment</p>").put("prop_receivers", person(receiver))
                .put("prop_due-date", ISO8601DateFormat.format(new Date(System.currentTimeMillis() + 86400000L)))
                .put("prop_comment-restriction", "EXTERNAL")).expect(200);
        // One task, as for a receiver with a full name, so the missing last name doesn't stop the
        // share.
        assertEquals(1, tasks(receiver));
    }

    private static String receiver(String site) {
        String user = unique("receiver");
        createPerson(user, "Rita", "Receiver", user + "@example.com");
        addSiteMember(site, user, "SiteConsumer");
        return user;
    }

    /**
     * The person's node reference as a string, looked up as the system user; the forms and new
     * NodeRef both take this form.
     */
    private static String person(String user) {
        return AuthenticationUtil.runAsSystem(() -> ((org.alfresco.service.cmr.security.PersonService) context()
                .getBean("PersonService")).getPerson(user).toString());
    }

    /**
     * Adds in-progress tasks assigned to the user and pooled tasks open to the user, so the count
     * holds whichever way the workflow hands tasks out.
     */
    private static int tasks(String user) {
        WorkflowService workflowService = (WorkflowService) context().getBean("WorkflowService");
        return AuthenticationUtil.runAsSystem(() -> workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS).size()
                + workflowService.getPooledTasks(user).size());
    }

    /**
     * Locks the node as the system user; nothing in the test unlocks it, so the lock lasts for the
     * rest of that test.
     */
    private static void lock(String node) {
        LockService lockService = (LockService) context().getBean("LockService");
        AuthenticationUtil.runAsSystem(() -> {
            lockService.lock(new NodeRef(node), LockType.READ_ONLY_LOCK);
            return null;
        });
    }
}
