/*
 * Tests the civil correspondence workflow on a site where the site manager is in neither party
 * group: a start by that user must fail, then the company starts and the item goes through two
 * replies and a close.
 */
package no.quanolia.alfresco.workflow.civilcorrespondence;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The civil correspondence workflow: the contractor replies, the company replies back, the contractor closes it. */
public class CivilCorrespondenceWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void repliedBothWaysAndClosed() {
        createSite("SiteManager", user("outsider"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        NodeRef item = createItem("lysedl:civilCorrespondenceItem", "lysedl:civilCorrespondenceDueDate", tomorrow());
        // Starting as the site manager must throw with error.usernotingroup in the message.
        try {
            start(user("outsider"), item);
            Assert.fail("a user in neither party started the workflow");
        } catch (AlfrescoRuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("error.usernotingroup"));
        }
        String workflowId = start(user("company"), item);
        String status = "lysedl:civilCorrespondenceStatus";
        Assert.assertEquals("open", nodeService.getProperty(item, q(status)));
        // Replies leave the status at open; only the contractor's close outcome moves it to
        // closed.
        Assert.assertEquals("open", endTask(user("contractor"), "lysewf:civilCorrespondenceReceiverTask", "reply", item, status));
        Assert.assertEquals("open", endTask(user("company"), "lysewf:civilCorrespondenceSenderTask", "reply", item, status));
        Assert.assertEquals("closed", endTask(user("contractor"), "lysewf:civilCorrespondenceReceiverTask", "close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
