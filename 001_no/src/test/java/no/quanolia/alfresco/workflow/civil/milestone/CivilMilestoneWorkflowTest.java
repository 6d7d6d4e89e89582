/*
 * Runs three civil milestones through one test on one site: a draft milestone started and
 * approved, an approved invoiceable one sent through invoice submission with one rejection, and a
 * draft one voided while its workflow is active. Each endTask call sets task values, ends the
 * user's single task with the outcome and returns the milestone status, so every assertion checks
 * the status right after a transition.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.VorWorkflowTestSupport;

/**
 * Civil milestones: one approved without an invoice; one whose invoice is submitted through the
 * submit-invoice web script, rejected once and approved; one voided through the void-milestone web
 * script while its workflow runs.
 */
public class CivilMilestoneWorkflowTest extends VorWorkflowTestSupport {

    @Test
    public void milestonesAreApprovedInvoicedAndVoided() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"),
                "SiteProjectController", user("controller"));
        String status = "lyse:civilMilestoneStatus";

        // No status is given, so the draft asserted below is the value the item starts with.
        NodeRef milestone = createItem("lysedl:civilMilestone", "lyse:civilMilestoneHeading", "Piling",
                "lyse:civilMilestoneInvoiceable", false, "lyse:civilMilestoneDate", tomorrow());
        Assert.assertEquals("draft", nodeService.getProperty(milestone, q(status)));
        String workflowId = start(user("company"), milestone);
        // A null outcome makes the workflow service take the task's default transition.
        Assert.assertEquals("for_approval", endTask(user("contractor"), "lysewf:civilDocumentMilestoneTask", null, milestone, status));
        Assert.assertEquals("approved", endTask(user("company"), "lysewf:civilApproveMilestoneTask", "approved", milestone, status));
        assertEnded(workflowId, milestone, status, "approved");

        // Created already approved and invoiceable, the state the submit-invoice web script starts
        // from in this test.
        NodeRef invoiced = createItem("lysedl:civilMilestone", "lyse:civilMilestoneStatus", "approved", "lyse:civilMilestoneHeading", "Deck",
                "lyse:civilMilestoneInvoiceable", true, "lyse:civilMilestoneDate", tomorrow());
        JSONObject body = new JSONObject().put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", invoiced.toString())));
        JSONObject result = HostTestSupport.post(user("company"), "/lyse/api/civil-milestone/submit-invoice", body).expect(200).json();
        Assert.assertEquals(invoiced.toString(), result.getJSONArray("success").getString(0));
        String invoiceWorkflowId = (String) nodeService.getProperty(invoiced, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertEquals("invoice_new", nodeService.getProperty(invoiced, q(status)));
        Assert.assertEquals("invoice_for_approval", endTask(user("contractor"), "lysewf:civilSubmitInvoiceTask", null, invoiced, status,
                "lysedl:invoiceContractorInvoiceNumber", "INV-1"));
        // The rejection comes from the project controller and the later approval from the company
        // rep, both on the same task type.
        Assert.assertEquals("invoice_rejected", endTask(user("controller"), "lysewf:civilApproveInvoiceTask", "rejected", invoiced, status));
        Assert.assertEquals("invoice_for_approval", endTask(user("contractor"), "lysewf:civilSubmitInvoiceTask", null, invoiced, status,
                "lysedl:invoiceContractorInvoiceNumber", "INV-2"));
        Assert.assertEquals("invoice_approved", endTask(user("company"), "lysewf:civilApproveInvoiceTask", "approved", invoiced, status));
        // The resubmitted number INV-2 has replaced INV-1 on the milestone.
        Assert.assertEquals("INV-2", nodeService.getProperty(invoiced, q("lysedl:invoiceContractorInvoiceNumber")));
        assertEnded(invoiceWorkflowId, invoiced, status, "invoice_approved");

        NodeRef voided = createItem("lysedl:civilMilestone", "lyse:civilMilestoneStatus", "draft", "lyse:civilMilestoneHeading", "Roof",
                "lyse:civilMilestoneInvoiceable", false, "lyse:civilMilestoneDate", tomorrow());
        String voidedWorkflowId = start(user("company"), voided);
        // Unlike the submit-invoice body, nodes here is an array of plain nodeRef strings, with a
        // comment alongside.
        body = new JSONObject().put("nodes", new JSONArray().put(voided.toString())).put("comment", "Not needed");
        // The contractor is refused with 401 and the workflow stays active; only the company's
        // call then ends it.
        HostTestSupport.post(user("contractor"), "/lyse/api/void-milestone", body).expect(401);
        Assert.assertTrue(workflowService.getWorkflowById(voidedWorkflowId).isActive());
        HostTestSupport.post(user("company"), "/lyse/api/void-milestone", body).expect(200);
        // Reads the workflow as admin, since the last task() call left the company user
        // authenticated.
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
        Assert.assertFalse(workflowService.getWorkflowById(voidedWorkflowId).isActive());
        // Voiding clears the stored workflow id and sets the status to voided.
        Assert.assertNull(nodeService.getProperty(voided, LyseDatalistModel.PROP_WORKFLOW_ID));
        Assert.assertEquals("voided", nodeService.getProperty(voided, q(status)));
    }
}
