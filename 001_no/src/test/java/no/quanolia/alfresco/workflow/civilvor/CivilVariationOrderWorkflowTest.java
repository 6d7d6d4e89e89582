/*
 * Two civil variation order paths: an order (type vo) signed, contrasigned, quantified and closed,
 * and a request (type vor) turned into a disputed order and closed. endTask passes NodeRef values
 * as associations, so the signed and contrasigned documents made by createDocument reach the tasks
 * that way, and each call returns the status after the transition.
 */
package no.quanolia.alfresco.workflow.civilvor;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.VorWorkflowTestSupport;

/**
 * A civil variation order from signing to close: the company signs it, the contractor contrasigns
 * it, the company asks for quantities, the contractor reports them and the company approves it.
 */
public class CivilVariationOrderWorkflowTest extends VorWorkflowTestSupport {

    @Test
    public void orderIsSignedContrasignedQuantifiedAndClosed() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        NodeRef item = createItem("lysedl:civilVariationOrderRequestItem", "lysedl:civilVorType", "vo", "lysedl:civilVorStatus", "vo_draft",
                "lysedl:civilVorHeading", "Heading", "lysedl:civilVorRevision", "01");
        String workflowId = start(user("company"), item);
        String status = "lysedl:civilVorStatus";
        // Starting does not change the draft status; the first signing task does.
        Assert.assertEquals("vo_draft", nodeService.getProperty(item, q(status)));

        NodeRef signed = createDocument("signed.pdf");
        // A null outcome takes the default transition; the task also carries revision 02, copied
        // to the item below along with a date.
        Assert.assertEquals("vo", endTask(user("company"), "lysewf:civilVorSignVariationOrderTask", null, item, status,
                "lysewf:civilVorSignedDocument", signed, "lysedl:civilVorRevision", "02"));
        Assert.assertEquals("02", nodeService.getProperty(item, q("lysedl:civilVorRevision")));
        Assert.assertNotNull(nodeService.getProperty(item, q("lysedl:civilVorDate")));
        // The signed document from the task ends up as the item's first signed-documents target.
        Assert.assertEquals(signed, nodeService.getTargetAssocs(item, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0).getTargetRef());

        NodeRef contrasigned = createDocument("contrasigned.pdf");
        Assert.assertEquals("vo_contrasigned", endTask(user("contractor"), "lysewf:civilVorContrasignVariationOrderTask", "submitToCompany",
                item, status, "lysewf:civilVorContrasignedDocument", contrasigned));
        Assert.assertEquals(contrasigned, nodeService.getTargetAssocs(item, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS).get(0).getTargetRef());

        // for_rectification moves the order on to waiting for quantities.
        Assert.assertEquals("vor_waiting_for_quantites", endTask(user("company"), "lysewf:civilVorApproveContrasignedVariationOrderTask",
                "for_rectification", item, status));
        Assert.assertEquals("vor_quantitiesreported", endTask(user("contractor"), "lysewf:civilVoReportQuantitiesOrderTask", "submitToCompany",
                item, status));
        // The same approval task type comes back to the company, and approve now closes the order.
        Assert.assertEquals("vo_closed", endTask(user("company"), "lysewf:civilVorApproveContrasignedVariationOrderTask", "approve", item, status));
        assertEnded(workflowId, item, status, "vo_closed");
    }

    @Test
    public void requestBecomesADisputedOrderAndIsClosed() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        // Created as a request (type vor, status vor_draft) and started by the contractor rather
        // than the company.
        NodeRef item = createItem("lysedl:civilVariationOrderRequestItem", "lysedl:civilVorType", "vor", "lysedl:civilVorStatus", "vor_draft",
                "lysedl:civilVorHeading", "Heading", "lysedl:civilVorRevision", "01");
        String workflowId = start(user("contractor"), item);
        String status = "lysedl:civilVorStatus";
        Assert.assertEquals("vor", endTask(user("contractor"), "lysewf:civilVorEntryTask", "submitToCompany", item, status));
        // signDVO turns the request into a disputed order, status dvo.
        Assert.assertEquals("dvo", endTask(user("company"), "lysewf:civilVorApprovalTask", "signDVO", item, status));
        // Signing keeps the status at dvo; only contrasigning moves it on.
        Assert.assertEquals("dvo", endTask(user("company"), "lysewf:civilVorSignDisputedVariationOrderTask", null, item, status,
                "lysewf:civilVorSignedDocument", createDocument("signed.pdf")));
        Assert.assertEquals("dvo_contrasigned", endTask(user("contractor"), "lysewf:civilVorContrasignDisputedVariationOrderTask",
                "submitToCompany", item, status, "lysewf:civilVorContrasignedDocument", createDocument("contrasigned.pdf")));
        Assert.assertEquals("dvo_closed", endTask(user("company"), "lysewf:civilVorApproveContrasignedDisputedVariationOrderTask", "approve",
                item, status));
        assertEnded(workflowId, item, status, "dvo_closed");
    }
}
