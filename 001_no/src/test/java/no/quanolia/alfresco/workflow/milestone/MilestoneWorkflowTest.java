/*
 * Covers milestone items with and without an invoice. In the first test the contractor documents
 * the milestone with a file, which ends up as an item attachment. The company rejects once, the
 * contractor documents again and the company approves with a purchase order number. The contractor
 * then submits an invoice number, and the project controller approves it. In the second test the
 * item is not invoiceable, so the workflow ends at approval and the purchase order given there is
 * not stored. Each step is checked by the status that endTask returns.
 */
package no.quanolia.alfresco.workflow.milestone;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.VorWorkflowTestSupport;

/**
 * An invoiceable milestone: documented (its document becomes an attachment), rejected once,
 * documented again and approved; its invoice submitted and approved by the project controller.
 */
public class MilestoneWorkflowTest extends VorWorkflowTestSupport {

    @Test
    public void milestoneAndInvoiceAreApproved() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"),
                "SiteProjectController", user("controller"));
        // The item starts as "draft" and is invoiceable, with a milestone date of tomorrow.
        NodeRef item = createItem("lysedl:milestoneItem", "lysedl:milestoneStatus", "draft", "lysedl:milestoneHeading", "Foundations",
                "lysedl:milestoneInvoiceable", true, "lysedl:milestoneDate", tomorrow());
        String workflowId = start(user("company"), item);
        String status = "lysedl:milestoneStatus";
        // Starting the workflow changes the status from draft to not_approved.
        Assert.assertEquals("not_approved", nodeService.getProperty(item, q(status)));

        NodeRef document = createDocument("milestone.pdf");
        // The document task has no outcome, so null is passed. The document is sent through the
        // task's milestoneDocuments association.
        Assert.assertEquals("for_approval", endTask(user("contractor"), "lysewf:documentMilestoneTask", null, item, status,
                "lysewf:milestoneDocuments", document));
        // The document given on the task must appear as the item's first attachment.
        Assert.assertEquals(document, nodeService.getTargetAssocs(item, LyseDatalistModel.ASSOC_ATTACHMENTS).get(0).getTargetRef());
        Assert.assertEquals("not_approved", endTask(user("company"), "lysewf:approveMilestoneTask", "rejected", item, status));
        // The second documentation attaches no file and still brings the status back to
        // for_approval.
        Assert.assertEquals("for_approval", endTask(user("contractor"), "lysewf:documentMilestoneTask", null, item, status));
        // The approval carries a purchase order number, and the next check shows it is copied onto
        // the item.
        Assert.assertEquals("approved", endTask(user("company"), "lysewf:approveMilestoneTask", "approved", item, status,
                "lysedl:invoicePO", "PO-1"));
        Assert.assertEquals("PO-1", nodeService.getProperty(item, q("lysedl:invoicePO")));
        // The invoice task also takes no outcome, and the contractor's invoice number it carries
        // ends up on the item.
        Assert.assertEquals("invoice_for_approval", endTask(user("contractor"), "lysewf:submitInvoiceTask", null, item, status,
                "lysedl:invoiceContractorInvoiceNumber", "INV-7"));
        Assert.assertEquals("INV-7", nodeService.getProperty(item, q("lysedl:invoiceContractorInvoiceNumber")));
        // Approval by the project controller ends the workflow at invoice_approved.
        Assert.assertEquals("invoice_approved", endTask(user("controller"), "lysewf:approveInvoiceTask", "approved", item, status));
        assertEnded(workflowId, item, status, "invoice_approved");
    }

    /**
     * Without an invoice, approval is the last step and there is no invoice task.
     */
    @Test
    public void milestoneWithoutInvoiceEndsOnApproval() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"),
                "SiteProjectController", user("controller"));
        NodeRef item = createItem("lysedl:milestoneItem", "lysedl:milestoneStatus", "draft", "lysedl:milestoneHeading", "Foundations",
                "lysedl:milestoneInvoiceable", false, "lysedl:milestoneDate", tomorrow());
        String workflowId = start(user("company"), item);
        String status = "lysedl:milestoneStatus";
        // No draft-to-not_approved check is made here. The contractor's documentation leads
        // straight to for_approval.
        Assert.assertEquals("for_approval", endTask(user("contractor"), "lysewf:documentMilestoneTask", null, item, status));
        Assert.assertEquals("approved", endTask(user("company"), "lysewf:approveMilestoneTask", "approved", item, status,
                "lysedl:invoicePO", "PO-1"));
        // The PO given on approval is null on the item, as the workflow ends before any invoice
        // step.
        Assert.assertNull(nodeService.getProperty(item, q("lysedl:invoicePO")));
        assertEnded(workflowId, item, status, "approved");
    }
}
