/*
 * Uses the preset-site, web-script start and completeTask sequence of the other action workflows,
 * with this workflow's review status property and outcome names, comparing each task's answer with
 * the expected status.
 */
package no.quanolia.alfresco.workflow.rui;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The RUI workflow: the responsible acts, the principal enterprise returns it once and then closes it. */
public class RuiWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsReturnedAndCloses() {
        createPresetSite("hse-site", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"), "SiteHSEPrincipalEnterprise", user("principal"));
        NodeRef item = addItem("lysedl:ruiList", "lyse:hseDueDate", tomorrow(), "lyse:hseResponsibleUser", person(user("responsible")));
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lyse:ruiReviewStatus";
        Assert.assertEquals("for_closing", completeTask(user("responsible"), "lysewf:ruiForActionUserTask", "action_for_closing", item, status));
        // The return outcome sets for_action, and the responsible user's for-action task comes
        // back for the second round below.
        Assert.assertEquals("for_action", completeTask(user("principal"), "lysewf:ruiForClosingUserTask", "return", item, status));
        Assert.assertEquals("for_closing", completeTask(user("responsible"), "lysewf:ruiForActionUserTask", "action_for_closing", item, status));
        // The second closing round uses close instead of return and leaves the item at closed.
        Assert.assertEquals("closed", completeTask(user("principal"), "lysewf:ruiForClosingUserTask", "close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
