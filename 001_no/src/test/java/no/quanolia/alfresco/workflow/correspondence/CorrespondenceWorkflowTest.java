/*
 * Uses the PunchWorkflowTestSupport helpers to build a site with an outsider as site manager and
 * one user each in the company rep and contractor rep roles. It then runs a correspondence item
 * through replies in both directions. A start by the outsider must fail with a message containing
 * error.usernotingroup, even though that user manages the site.
 */
package no.quanolia.alfresco.workflow.correspondence;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The correspondence workflow: the contractor replies, the company replies back, the contractor closes it. */
public class CorrespondenceWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void repliedBothWaysAndClosed() {
        createSite("SiteManager", user("outsider"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        NodeRef item = createItem("lysedl:correspondenceItem", "lysedl:correspondenceDueDate", tomorrow());
        try {
            start(user("outsider"), item);
            Assert.fail("a user in neither party started the workflow");
        } catch (AlfrescoRuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("error.usernotingroup"));
        }
        String workflowId = start(user("company"), item);
        String status = "lysedl:correspondenceStatus";
        Assert.assertEquals("open", nodeService.getProperty(item, q(status)));
        // Each endTask call returns the status read after the task ends: it stays open through
        // both replies and becomes closed only on the contractor's close.
        Assert.assertEquals("open", endTask(user("contractor"), "lysewf:correspondenceReceiverTask", "reply", item, status));
        Assert.assertEquals("open", endTask(user("company"), "lysewf:correspondenceSenderTask", "reply", item, status));
        Assert.assertEquals("closed", endTask(user("contractor"), "lysewf:correspondenceReceiverTask", "close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
