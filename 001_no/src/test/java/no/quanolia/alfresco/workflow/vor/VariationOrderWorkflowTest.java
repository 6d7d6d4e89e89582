/*
 * Three runs of the variation order workflow on draft items, each started by the contractor. The
 * signed path ends the entry task through the form processor endpoint and checks what it writes.
 * The disputed path loops twice through returns, and the last run withdraws at entry. endTask
 * takes user, task type, outcome, item and status property, in some calls followed by name and
 * value pairs such as a document, and its answer is compared with the expected status.
 */
package no.quanolia.alfresco.workflow.vor;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.VorWorkflowTestSupport;

/**
 * A variation order request from entry to close: the contractor submits it through the form API,
 * the company asks for a variation order and signs it, the contractor contrasigns it and the company approves it.
 */
public class VariationOrderWorkflowTest extends VorWorkflowTestSupport {

    @Test
    public void requestIsSignedContrasignedAndClosed() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        // The item starts with type vor and status vor_draft and has no cost amount, so the form
        // below decides it.
        NodeRef item = createItem("lysedl:variationOrderRequestItem", "lysedl:vorType", "vor", "lysedl:vorStatus", "vor_draft",
                "lysedl:vorHeading", "Heading", "lysedl:vorRevision", "01");
        String workflowId = start(user("contractor"), item);
        String status = "lysedl:vorStatus";
        // Starting does not move the draft status on.
        Assert.assertEquals("vor_draft", nodeService.getProperty(item, q(status)));

        try {
            // A second start on the same item must throw, and the item must still name the first
            // workflow's id.
            start(user("contractor"), item);
            Assert.fail("a second workflow started on the item");
        } catch (RuntimeException expected) {
            Assert.assertEquals(workflowId, nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        }

        String entryTask = task(user("contractor"), "lysewf:vorEntryTask").getId();
        // Form field names use the prop_ prefix with the colon turned into an underscore;
        // prop_transitions picks the outcome submitToCompany.
        JSONObject data = new JSONObject().put("prop_lysedl_vorHeading", "New heading").put("prop_lysedl_vorCostConsequence", "no_consequence")
                .put("prop_transitions", "submitToCompany");
        HostTestSupport.formProcessor(user("contractor"), "task", entryTask, data).expect(200);
        Assert.assertEquals("vor", nodeService.getProperty(item, q(status)));
        Assert.assertEquals("New heading", nodeService.getProperty(item, q("lysedl:vorHeading")));
        // no_consequence leaves the amount at 0, as a Long, though neither the item nor the form
        // set one.
        Assert.assertEquals(0L, nodeService.getProperty(item, q("lysedl:vorConsequenceNOK")));
        Assert.assertNotNull(nodeService.getProperty(item, q("lysedl:vorDate")));
        // signVO sets the status to vo, and the company then gets the signing task.
        Assert.assertEquals("vo", endTask(user("company"), "lysewf:vorApprovalTask", "signVO", item, status));

        NodeRef signed = createDocument("signed.pdf");
        // No outcome is named; the signed document follows its task property name, and the status
        // stays vo.
        Assert.assertEquals("vo", endTask(user("company"), "lysewf:vorSignVariationOrderTask", null, item, status,
                "lysewf:vorSignedDocument", signed));
        // The signed document ends up as the first target of the item's signed-documents
        // association.
        Assert.assertEquals(signed, nodeService.getTargetAssocs(item, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS).get(0).getTargetRef());
        // Kept to show afterwards that locking the document leaves its modified date as it was.
        Object signedModified = nodeService.getProperty(signed, ContentModel.PROP_MODIFIED);

        NodeRef contrasigned = createDocument("contrasigned.pdf");
        Assert.assertEquals("vo_contrasigned", endTask(user("contractor"), "lysewf:vorContrasignVariationOrderTask", "submitToCompany",
                item, status, "lysewf:vorContrasignedDocument", contrasigned));
        Assert.assertEquals(contrasigned, nodeService.getTargetAssocs(item, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS).get(0).getTargetRef());

        Assert.assertEquals("vo_closed", endTask(user("company"), "lysewf:vorApproveContrasignedVariationOrderTask", "approve", item, status));
        // The aspect and property checks run as the admin user, not as the user of the last task.
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
        Assert.assertTrue(nodeService.hasAspect(contrasigned, LyseModel.ASPECT_LOCKED));
        Assert.assertTrue(nodeService.hasAspect(signed, LyseModel.ASPECT_LOCKED));
        // The signed document is locked, yet its modified date equals the value read before
        // approval.
        Assert.assertEquals(signedModified, nodeService.getProperty(signed, ContentModel.PROP_MODIFIED));
        assertEnded(workflowId, item, status, "vo_closed");
    }

    @Test
    public void returnedRequestBecomesADisputedOrderAndIsClosed() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        // This item starts with an amount of 1500, which the disputed path must keep.
        NodeRef item = createItem("lysedl:variationOrderRequestItem", "lysedl:vorType", "vor", "lysedl:vorStatus", "vor_draft",
                "lysedl:vorHeading", "Heading", "lysedl:vorRevision", "01", "lysedl:vorConsequenceNOK", 1500L);
        String workflowId = start(user("contractor"), item);
        String status = "lysedl:vorStatus";
        Assert.assertEquals("vor", endTask(user("contractor"), "lysewf:vorEntryTask", "submitToCompany", item, status));
        // Returning sets vor_returned and reopens the contractor's entry task, whose next submit
        // gives vor again.
        Assert.assertEquals("vor_returned", endTask(user("company"), "lysewf:vorApprovalTask", "returnToContractor", item, status));
        Assert.assertEquals("vor", endTask(user("contractor"), "lysewf:vorEntryTask", "submitToCompany", item, status));
        // signDVO takes the disputed branch: status dvo and the disputed signing task.
        Assert.assertEquals("dvo", endTask(user("company"), "lysewf:vorApprovalTask", "signDVO", item, status));

        NodeRef signed = createDocument("signed.pdf");
        // Besides the signed document, signing changes the revision from 01 to 02 through the
        // task.
        Assert.assertEquals("dvo", endTask(user("company"), "lysewf:vorSignDisputedVariationOrderTask", null, item, status,
                "lysewf:vorSignedDocument", signed, "lysedl:vorRevision", "02"));
        Assert.assertEquals(signed, nodeService.getTargetAssocs(item, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS).get(0).getTargetRef());
        Assert.assertEquals("dvo_contrasigned", endTask(user("contractor"), "lysewf:vorContrasignDisputedVariationOrderTask", "submitToCompany",
                item, status, "lysewf:vorContrasignedDocument", createDocument("contrasigned.pdf")));
        Assert.assertEquals("dvo_returned", endTask(user("company"), "lysewf:vorApproveContrasignedDisputedVariationOrderTask",
                "returnToContractor", item, status));
        Assert.assertEquals("dvo_contrasigned", endTask(user("contractor"), "lysewf:vorContrasignDisputedVariationOrderTask", "submitToCompany",
                item, status));
        Assert.assertEquals("dvo_closed", endTask(user("company"), "lysewf:vorApproveContrasignedDisputedVariationOrderTask", "approve",
                item, status));
        // Revision 02 from signing and the starting 1500 both last to the end.
        Assert.assertEquals("02", nodeService.getProperty(item, q("lysedl:vorRevision")));
        Assert.assertEquals(1500L, nodeService.getProperty(item, q("lysedl:vorConsequenceNOK")));
        assertEnded(workflowId, item, status, "dvo_closed");
    }

    @Test
    public void withdrawnRequestEnds() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        NodeRef item = createItem("lysedl:variationOrderRequestItem", "lysedl:vorType", "vor", "lysedl:vorStatus", "vor_draft",
                "lysedl:vorHeading", "Heading");
        String workflowId = start(user("contractor"), item);
        // Withdrawing at the entry task ends the workflow at vor_withdrawn without any company
        // task.
        Assert.assertEquals("vor_withdrawn", endTask(user("contractor"), "lysewf:vorEntryTask", "withdraw", item, "lysedl:vorStatus"));
        assertEnded(workflowId, item, "lysedl:vorStatus", "vor_withdrawn");
    }
}
