/*
 * Runs both share actions as the sharer through the ActionService, then follows the resulting
 * tasks by user: confirmations for the information share, and a reply plus the originator's close
 * for the commenting share. assertTask pins the current user and the single open task, endTask
 * finishes it, and the item's share history property finally counts the workflows started. Because
 * assertTask leaves its user authenticated, the sharer is authenticated again before each action.
 */
package no.quanolia.alfresco.workflow.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * The share actions start one share workflow per receiver: shared for information the receiver
 * confirms; shared for commenting the receiver replies and the sharer closes the reply.
 */
public class ShareWorkflowTest extends PunchWorkflowTestSupport {

    /**
     * Looked up by bean name in the shared test context to run the share actions.
     */
    private final ActionService actionService = (ActionService) context.getBean("ActionService");

    @Test
    public void sharedForInformationAndForCommenting() {
        createSite("SiteManager", user("sharer"), "SiteCollaborator", user("first"), "SiteConsumer", user("second"));
        NodeRef item = createItem("lysedl:issueList", "lysedl:issueTitle", "Shared item");

        Map<String, Serializable> information = new HashMap<String, Serializable>();
        information.put("share_description", "For your information");
        // The receivers are copied into an ArrayList because the parameter map's values must be
        // Serializable, a type that List itself does not declare.
        information.put("receivers", new ArrayList<NodeRef>(List.of(person(user("first")), person(user("second")))));
        AuthenticationUtil.setFullyAuthenticatedUser(user("sharer"));
        actionService.executeAction(actionService.createAction("lyse.action.share-for-information", information), item);
        // Each receiver must hold exactly one open information task and none after confirming it,
        // so each receiver gets a separate workflow.
        for (String receiver : List.of(user("first"), user("second"))) {
            assertTask(receiver, "lysewf:shareForInformation").getId();
            endTask(receiver, "lysewf:shareForInformation", "shareForInformation.confirm", item, "lysedl:issueTitle");
            Assert.assertTrue(workflowService.getAssignedTasks(receiver, WorkflowTaskState.IN_PROGRESS).isEmpty());
        }

        Map<String, Serializable> commenting = new HashMap<String, Serializable>();
        commenting.put("share_description", "Please comment");
        commenting.put("receivers", new ArrayList<NodeRef>(List.of(person(user("first")))));
        // Unlike the information share, this one carries a due date.
        commenting.put("due-date", tomorrow());
        AuthenticationUtil.setFullyAuthenticatedUser(user("sharer"));
        actionService.executeAction(actionService.createAction("lyse.action.share-for-commenting", commenting), item);
        WorkflowTask forCommenting = assertTask(user("first"), "lysewf:shareForCommenting");
        Assert.assertEquals("For commenting", forCommenting.getTitle());
        // The share comment is only checked to be present on the task, not compared with the
        // description.
        Assert.assertNotNull(forCommenting.getProperties().get(q("lysewf:shareComment")));
        Map<QName, Serializable> reply = new HashMap<QName, Serializable>();
        reply.put(q("lysewf:shareCommentReply"), "Looks fine");
        // The reply is written onto the task before it ends, so the originator's task can show the
        // same text.
        workflowService.updateTask(forCommenting.getId(), reply, null, null);
        endTask(user("first"), "lysewf:shareForCommenting", "shareForCommenting.replyToSender", item, "lysedl:issueTitle");
        WorkflowTask informOriginator = assertTask(user("sharer"), "lysewf:shareInformOriginator");
        Assert.assertEquals("Looks fine", informOriginator.getProperties().get(q("lysewf:shareCommentReply")));
        endTask(user("sharer"), "lysewf:shareInformOriginator", "shareInformOriginator.close", item, "lysedl:issueTitle");
        Assert.assertTrue(workflowService.getAssignedTasks(user("sharer"), WorkflowTaskState.IN_PROGRESS).isEmpty());

        // Three ids: one workflow for each of the two information receivers plus the single
        // commenting workflow.
        List<?> history = (List<?>) nodeService.getProperty(item, q("lyse:shareHistoryWorkflowIds"));
        Assert.assertEquals(3, history.size());
    }

    /**
     * Authenticates as the user, fails unless exactly one in-progress task is assigned to them and
     * its name equals the given type, and answers that task.
     */
    private WorkflowTask assertTask(String user, String taskType) {
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS);
        Assert.assertEquals("tasks of " + user, 1, tasks.size());
        Assert.assertEquals(taskType, tasks.get(0).getName());
        return tasks.get(0);
    }
}
