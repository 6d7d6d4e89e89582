/*
 * Runs an NCR item through rejection, a return and approval, started through the web script and
 * checked by the status each completed task leaves.
 */
package no.quanolia.alfresco.workflow.ncr;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The NCR workflow: the company rejects, the contractor returns it, the company approves. */
public class NcrWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void rejectedReturnedApproved() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCompanyRep", user("companyRep"), "SiteContractorRep", user("contractorRep"));
        NodeRef item = addItem("lysedl:ncrList", "lysedl:ncrDate", tomorrow(), "lysedl:ncrHeading", "Heading");
        // The returned workflow id is used by the end check.
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lysedl:ncrStatus";
        // The company's rejection leaves the item "rejected" and passes a confirm task to the
        // contractor.
        Assert.assertEquals("rejected", completeTask(user("companyRep"), "lysewf:ncrApprovalTask", "rejected", item, status));
        // The "return" outcome sets the status to "review" and sends the item back for the
        // company's approval task.
        Assert.assertEquals("review", completeTask(user("contractorRep"), "lysewf:ncrConfirmOutcomeUserTask", "return", item, status));
        Assert.assertEquals("approved", completeTask(user("companyRep"), "lysewf:ncrApprovalTask", "approved", item, status));
        assertEnded(workflowId, item, status, "approved");
    }
}
