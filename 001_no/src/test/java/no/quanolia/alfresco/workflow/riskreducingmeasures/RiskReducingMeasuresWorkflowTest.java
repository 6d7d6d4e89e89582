/*
 * Builds an hse-site preset with a starter, a responsible user and a safety coordinator, adds one
 * item that names the responsible user, starts its workflow through the web script and completes
 * four tasks in turn. Each completeTask call gets the item and the status property name, and its
 * answer is compared with the status value expected after that outcome; assertEnded then checks
 * the ended workflow and the final status.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The risk reducing measures workflow: acted on, sent back once by the safety coordinators, then closed. */
public class RiskReducingMeasuresWorkflowTest extends ActionWorkflowTestSupport {

    /**
     * One outcome serves both for-action rounds, so each of them must yield done.
     */
    private static final String DONE = "rrmForActionUserTaskOutcomeOptions.done";

    @Test
    public void actsIsSentBackAndCloses() {
        createPresetSite("hse-site", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"),
                "SiteHSECompanySafetyCoordinator", user("coordinator"));
        NodeRef item = addItem("lysedl:riskReducingMeasures", "lyse:hseDueDate", tomorrow(), "lyse:hseResponsibleUser", person(user("responsible")));
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lyse:rrmStatus";
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:rrmForActionUserTask", DONE, item, status));
        Assert.assertEquals("for_action", completeTask(user("coordinator"), "lysewf:rrmForClosingUserTask2",
                "rrmForClosingUserTask2OutcomeOptions.for_action", item, status));
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:rrmForActionUserTask", DONE, item, status));
        Assert.assertEquals("closed", completeTask(user("coordinator"), "lysewf:rrmForClosingUserTask2",
                "rrmForClosingUserTask2OutcomeOptions.closed", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
