/*
 * Creates a site queries item whose responsible users property holds one person, starts the
 * workflow as the initiator and alternates the clarification and consider-reply tasks twice. Every
 * endTask answer is compared with the expected status before assertEnded checks the closed end.
 */
package no.quanolia.alfresco.workflow.sitequeryng;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The site query NG workflow: the responsible user replies, the initiator asks again once and then closes it. */
public class SiteQueryNgWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void repliedClarifiedAndClosed() {
        createSite("SiteManager", user("initiator"), "SiteCollaborator", user("responsible"));
        NodeRef item = createItem("lysedl:siteQueries", "lyse:siteQueryNgDueDate", tomorrow(), "lyse:siteQueryNgResponsibleUsers", person(user("responsible")));
        String workflowId = start(user("initiator"), item);
        String status = "lyse:siteQueryNgStatus";
        // The start alone puts the item into for_clarification.
        Assert.assertEquals("for_clarification", nodeService.getProperty(item, q(status)));
        Assert.assertEquals("replied", endTask(user("responsible"), "lysewf:sqNgForClarificationUserTask",
                "sqNgForClarificationUserTaskOutcome_reply", item, status));
        // Asking again returns the status to for_clarification, so the responsible user's
        // clarification task opens once more.
        Assert.assertEquals("for_clarification", endTask(user("initiator"), "lysewf:sqNgConsiderReplyUserTask",
                "sqNgConsiderReplyUserTaskOutcome_for_clarification", item, status));
        Assert.assertEquals("replied", endTask(user("responsible"), "lysewf:sqNgForClarificationUserTask",
                "sqNgForClarificationUserTaskOutcome_reply", item, status));
        // The close outcome of the second consider-reply task ends the workflow.
        Assert.assertEquals("closed", endTask(user("initiator"), "lysewf:sqNgConsiderReplyUserTask",
                "sqNgConsiderReplyUserTaskOutcome_close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
