/*
 * Runs the same reply, re-ask and close loop as the site query NG test, here on a civil technical
 * query item in a site built from the civil-site preset, with civilTq property and task names.
 */
package no.quanolia.alfresco.workflow.technicalquery;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The civil technical query workflow: the responsible user replies, the initiator asks again once and then closes it. */
public class CivilTechnicalQueryWorkflowTest extends PunchWorkflowTestSupport {

    /**
     * Overrides preset() so this test's site is built from civil-site.
     */
    @Override
    protected String preset() {
        return "civil-site";
    }

    @Test
    public void repliedClarifiedAndClosed() {
        createSite("SiteManager", user("initiator"), "SiteCollaborator", user("responsible"));
        NodeRef item = createItem("lysedl:civilTechnicalQuery", "lyse:civilTqDueDate", tomorrow(), "lyse:civilTqResponsibleUsers", person(user("responsible")));
        String workflowId = start(user("initiator"), item);
        String status = "lyse:civilTqStatus";
        // Starting the workflow already sets for_clarification.
        Assert.assertEquals("for_clarification", nodeService.getProperty(item, q(status)));
        // Task types carry the civilTq prefix, while the outcome names use a plain tq prefix.
        Assert.assertEquals("replied", endTask(user("responsible"), "lysewf:civilTqForClarificationUserTask",
                "tqForClarificationUserTaskOutcome_reply", item, status));
        Assert.assertEquals("for_clarification", endTask(user("initiator"), "lysewf:civilTqConsiderReplyUserTask",
                "tqConsiderReplyUserTaskOutcome_for_clarification", item, status));
        Assert.assertEquals("replied", endTask(user("responsible"), "lysewf:civilTqForClarificationUserTask",
                "tqForClarificationUserTaskOutcome_reply", item, status));
        // The second consider-reply round closes instead of asking again, which leaves closed.
        Assert.assertEquals("closed", endTask(user("initiator"), "lysewf:civilTqConsiderReplyUserTask",
                "tqConsiderReplyUserTaskOutcome_close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
