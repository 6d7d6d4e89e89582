/*
 * Builds a site with a starter and a responsible user, creates a site query item with a due date,
 * meeting notes and the responsible user, starts the workflow and ends four tasks. Each endTask
 * answer is compared with the expected status before assertEnded checks the closed end.
 */
package no.quanolia.alfresco.workflow.sitequery;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The site query workflow: the responsible user acts, the starter sends it back once and then closes it. */
public class SiteQueryWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndClosed() {
        createSite("SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        NodeRef item = createItem("lysedl:siteQuery", "lyse:siteQueryDueDate", tomorrow(), "lyse:siteQueryMeetingNotes", "Notes",
                "lyse:siteQueryResponsibleUser", person(user("responsible")));
        String workflowId = start(user("starter"), item);
        String status = "lyse:siteQueryStatus";
        // Starting alone already sets action, before any task ends.
        Assert.assertEquals("action", nodeService.getProperty(item, q(status)));
        Assert.assertEquals("for_closing", endTask(user("responsible"), "lysewf:siteQueryForActionUserTask", "done", item, status));
        // Sending back uses the outcome for_action, but the status goes to action, the same value
        // the start gave.
        Assert.assertEquals("action", endTask(user("starter"), "lysewf:siteQueryForClosingUserTask", "for_action", item, status));
        Assert.assertEquals("for_closing", endTask(user("responsible"), "lysewf:siteQueryForActionUserTask", "done", item, status));
        Assert.assertEquals("closed", endTask(user("starter"), "lysewf:siteQueryForClosingUserTask", "close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
