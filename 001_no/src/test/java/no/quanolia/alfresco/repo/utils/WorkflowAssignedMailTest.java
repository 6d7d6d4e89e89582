/*
 * Starts a generic action workflow on a data list item and checks the mails that reach the outbox.
 * A contractor-project site is created with a starter and a responsible user, an action item names
 * the responsible user, and the starter starts the workflow through the web script. Only the
 * responsible user's address must receive the assignment mail, exactly once, and it must carry the
 * task's description, title and id.
 */
package no.quanolia.alfresco.repo.utils;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.Outbox;
import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/**
 * A workflow the module starts (with bpm:sendEMailNotifications) mails its first task's assignee
 * through the module's LyseWorkflowNotificationUtils, once.
 */
public class WorkflowAssignedMailTest extends ActionWorkflowTestSupport {

    @Test
    public void theAssigneeOfANewTaskGetsOneMail() {
        // Arguments after the preset pair each role with a user: the starter is manager and the
        // responsible user is collaborator.
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        // Property names and values alternate; the responsible user is given as their person node.
        NodeRef item = addItem("lysedl:genericActionList", "lyse:genericActionHeading", "Paint the fence",
                "lyse:genericActionDueDate", tomorrow(), "lyse:actionResponsibleUser", person(user("responsible")));
        startByWebScript(user("starter"), item);
        // Takes the single task of the action-user task type assigned to the responsible user.
        WorkflowTask task = onlyTask(user("responsible"), "lysewf:genericActionForActionUserTask");

        // Mails are filtered by recipient address and by text contained in the mail.
        List<String> mails = Outbox.mails(user("responsible") + "@example.com", "has been assigned to you");
        // A count above one would mean the assignee was mailed twice.
        Assert.assertEquals(1, mails.size());
        Assert.assertTrue(mails.get(0), mails.get(0).contains("Task: " + task.getDescription() + " has been assigned to you"));
        Assert.assertTrue(mails.get(0), mails.get(0).contains("You have been assigned a task: <b>" + task.getTitle() + "</b>"));
        Assert.assertTrue(mails.get(0), mails.get(0).contains(task.getId()));
        // The starter is not an assignee, so no assignment mail may reach them.
        Assert.assertTrue(Outbox.mails(user("starter") + "@example.com", "has been assigned to you").isEmpty());
    }
}
