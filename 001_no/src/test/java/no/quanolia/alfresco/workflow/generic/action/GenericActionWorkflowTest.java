/*
 * Runs the generic action list workflow through the web scripts and task form its users would use,
 * on a preset contractor project site. The starter manages the site and the responsible user is a
 * collaborator named on the item. The status is read after each completion. The loop done,
 * for_action, done, close moves the status through for_closing, action, for_closing and closed.
 * Finally, the starter's activity feed for this site is checked for one transition entry per
 * completed task.
 */
package no.quanolia.alfresco.workflow.generic.action;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/**
 * The generic action list workflow as its users run it: started through the start-workflow web
 * script (a second start is refused), each task ended through the task form by its user (not by
 * another): for action, sent back once, for action again, closed; each end posts an activity.
 */
public class GenericActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        NodeRef item = addItem("lysedl:genericActionList", "lyse:genericActionHeading", "Fix the fence",
                "lyse:genericActionDueDate", tomorrow(), "lyse:actionResponsibleUser", person(user("responsible")));
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lyse:genericActionReviewStatus";
        Assert.assertEquals("action", nodeService.getProperty(item, q(status)));
        // A second start through the plain start call answers 500, and the stored workflow id
        // still points at the first instance.
        Assert.assertEquals(500, startWorkflow(user("starter"), item).code);
        Assert.assertEquals(workflowId, nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));

        WorkflowTask forAction = onlyTask(user("responsible"), "lysewf:genericActionForActionUserTask");
        // The for action task is owned by the responsible user and carries the item's heading and
        // a due date.
        Assert.assertEquals(user("responsible"), forAction.getProperties().get(ContentModel.PROP_OWNER));
        Assert.assertEquals("For Action", forAction.getTitle());
        Assert.assertEquals("Fix the fence", forAction.getProperties().get(q("lyse:genericActionHeading")));
        Assert.assertNotNull(forAction.getProperties().get(WorkflowModel.PROP_DUE_DATE));
        // Ending the task through the form as the starter gets 500, because the task belongs to
        // the responsible user.
        Assert.assertEquals(500, HostTestSupport.formProcessor(user("starter"), "task", forAction.getId(),
                new JSONObject().put("prop_transitions", "Next")).code);
        Assert.assertEquals("for_closing", completeTask(user("responsible"), "lysewf:genericActionForActionUserTask", "done", item, status));
        Assert.assertEquals("action", completeTask(user("starter"), "lysewf:genericActionForClosingUserTask", "for_action", item, status));
        Assert.assertEquals("for_closing", completeTask(user("responsible"), "lysewf:genericActionForActionUserTask", "done", item, status));
        Assert.assertEquals("closed", completeTask(user("starter"), "lysewf:genericActionForClosingUserTask", "close", item, status));
        assertEnded(workflowId, item, status, "closed");
        ActivityService activities = (ActivityService) context.getBean("activityService");
        // Four completions give four feed entries with the transition type; the start posts none
        // that match this filter.
        Assert.assertEquals(4, activities.getUserFeedEntries(user("starter"), site).stream()
                .filter(entry -> entry.contains("no.quanolia.task.transition")).count());
    }
}
