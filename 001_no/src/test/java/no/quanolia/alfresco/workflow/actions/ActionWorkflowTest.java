/*
 * Tests the action review workflow by starting it directly with variables that point at a
 * data-list item in a preset site, then ending its tasks in turn as the starter or the responsible
 * user. The first test walks prepare, act, send back, act again, approve for closing and close,
 * checking the item's issue status after each step and that the instance ends inactive. The second
 * starts without a due date and checks the approval task's start time.
 */
package no.quanolia.alfresco.workflow.actions;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/**
 * The issue action workflow (no start method names it, so it is started with its variables): the
 * starter prepares it for a responsible, who acts; the starter sends it back once, then approves
 * it for closing and closes it.
 */
public class ActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void preparedActedApprovedClosed() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        NodeRef item = addItem("lysedl:issueList", "lysedl:issueDueDate", tomorrow());
        // Starting as the starter is what puts the prepare task in the starter's in-progress list
        // below.
        AuthenticationUtil.setFullyAuthenticatedUser(user("starter"));
        Map<QName, Serializable> variables = new HashMap<QName, Serializable>();
        variables.put(q("lysewf:relatedDatalistItem"), item);
        variables.put(q("lysewf:issueDueDate"), tomorrow());
        variables.put(q("lysewf:issueAction"), "Do it");
        String definition = workflowService.getDefinitionByName("activiti$lyseActionReviewWorkflow").getId();
        // The instance id is kept so the end of the test can check that closing ended the
        // instance.
        String workflowId = workflowService.startWorkflow(definition, variables).getInstance().getId();

        // Takes the first in-progress task; the next assertion fails if it is not the prepare
        // task.
        WorkflowTask prepare = workflowService.getAssignedTasks(user("starter"), WorkflowTaskState.IN_PROGRESS).get(0);
        Assert.assertEquals("lysewf:prepareForActionUserTask", prepare.getName());
        // Setting the bpm assignee before ending the task is what routes the next task to the
        // responsible user, as the next assertion expects.
        Map<QName, Serializable> assignee = new HashMap<QName, Serializable>();
        assignee.put(WorkflowModel.ASSOC_ASSIGNEE, person(user("responsible")));
        workflowService.updateTask(prepare.getId(), assignee, null, null);
        workflowService.endTask(prepare.getId(), "done");

        String status = "lysedl:issueStatus";
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:actionResponsibleUserTask", null, item, status));
        // The action_for_action transition sends the issue back, so the status returns to action
        // and the responsible user must act a second time.
        Assert.assertEquals("action", completeTask(user("starter"), "lysewf:issueActionOriginatorApprovalTask", "action_for_action", item, status));
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:actionResponsibleUserTask", null, item, status));
        Assert.assertEquals("for_closing", completeTask(user("starter"), "lysewf:issueActionOriginatorApprovalTask", "action_for_closing", item, status));
        Assert.assertEquals("closed", completeTask(user("starter"), "lysewf:closeActionUserTask", "close", item, status));
        // After the close task the workflow instance must no longer be active.
        Assert.assertFalse(workflowService.getWorkflowById(workflowId).isActive());
    }

    @Test
    public void approvalTaskWithoutDueDateGetsItsOwnStartTime() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        // Neither the item nor the start variables carry a due date in this test.
        NodeRef item = addItem("lysedl:issueList", "lysedl:issueHeading", "No due date");
        AuthenticationUtil.setFullyAuthenticatedUser(user("starter"));
        Map<QName, Serializable> variables = new HashMap<QName, Serializable>();
        variables.put(q("lysewf:relatedDatalistItem"), item);
        variables.put(q("lysewf:issueAction"), "Do it");
        workflowService.startWorkflow(workflowService.getDefinitionByName("activiti$lyseActionReviewWorkflow").getId(), variables);
        // The assignee is passed to completeTask as an extra key and value, with the responsible
        // person's node reference as a string.
        completeTask(user("starter"), "lysewf:prepareForActionUserTask", null, item, "lysedl:issueStatus",
                "assoc_bpm_assignee_added", person(user("responsible")).toString());
        completeTask(user("responsible"), "lysewf:actionResponsibleUserTask", null, item, "lysedl:issueStatus");

        WorkflowTask approval = onlyTask(user("starter"), "lysewf:issueActionOriginatorApprovalTask");
        // Compares millisecond values, so the task's own start date must equal its
        // lysewf:taskStartTime exactly.
        Assert.assertEquals(((Date) approval.getProperties().get(WorkflowModel.PROP_START_DATE)).getTime(),
                ((Date) approval.getProperties().get(q("lysewf:taskStartTime"))).getTime());
    }
}
