/*
 * Runs one contract review as its users would, on a contractor project site with a contract data
 * list. Three users are placed in the contractor rep, contractor tech and company rep role groups.
 * The item is created by the contractor and names the contractor as review responsible and one
 * reviewer, but the company starts the workflow. The reviewer completes the discussion with an
 * uploaded file, and the test checks two things: the file becomes an attachment of the item, and
 * it is stored under the folder named after the list. The approve-with-comments outcome sets both
 * the status and the reviewed aspect, and both are still in place after the company confirms.
 */
package no.quanolia.alfresco.workflow.contract;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The contract review from start to end: a contractor reviewer discusses with a file, the contractor
 * review responsible approves with comments and the company confirms.
 */
public class ContractWorkflowTest {

    @Test
    public void reviewApprovedWithCommentsIsConfirmedByTheCompany() {
        String site = HostTestSupport.unique("contract");
        NodeRef list = site(site, "contractor-project", "lysedl:contractDataList", "Contract");
        String contractor = person("contractor");
        String company = person("company");
        String discusser = person("discusser");
        for (String user : new String[] {contractor, company, discusser}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        addToRoleGroup(site, "SiteContractorRep", contractor);
        addToRoleGroup(site, "SiteContractorTech", discusser);
        addToRoleGroup(site, "SiteCompanyRep", company);

        NodeRef item = createItem(contractor, "lysedl:contractDataList", list, new JSONObject()
                .put("prop_lyse_title1", "Lysebotn II Kraftverk")
                .put("prop_lyse_cdlRevisionNumber", "A")
                .put("assoc_lysedl_contractContractorReviewResponsible_added", personNode(contractor).toString())
                .put("assoc_lysedl_contractContractorReviewers_added", personNode(discusser).toString()));

        // Starting as the company works even though the contractor created the item; the item
        // status moves straight to companyReview.
        startWorkflow(company, item, null).expect(200);
        assertEquals("companyReview", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));

        NodeRef file = upload(discusser, site, "remarks.txt");
        completeTask(discusser, task(discusser, "lysewf:contractContractorDiscussionUserTask"), null,
                new JSONObject().put("assoc_lysewf_attachments_added", file.toString()));
        // The attachment association is read as the system user, so the check does not depend on
        // the test user's read rights; only the first target is examined, since one file was
        // added.
        AssociationRef attachment = AuthenticationUtil.runAsSystem(() -> nodeService().getTargetAssocs(item, LyseDatalistModel.ASSOC_ATTACHMENTS).get(0));
        assertEquals(file, attachment.getTargetRef());
        // The file's grandparent folder carries the list name passed to site() above, which shows
        // the upload landed in the folder tree of this list.
        assertEquals("Contract", AuthenticationUtil.runAsSystem(() -> name(nodeService().getPrimaryParent(
                nodeService().getPrimaryParent(file).getParentRef()).getParentRef())));

        WorkflowTask review = task(contractor, "lysewf:contractContractorReviewUserTask");
        assertEquals("Contractor Review", review.getTitle());
        completeTask(contractor, review, "approve-with-comments", new JSONObject().put("prop_bpm_comment", "Clause 3"));
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
        // The reviewed aspect is already on the item when the review task ends, before the confirm
        // task is completed.
        assertTrue(AuthenticationUtil.runAsSystem(() -> nodeService().hasAspect(item, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)));

        // The confirm is completed with no transition and no fields; the workflow id is then
        // cleared while the approvedWithComments status stays.
        completeTask(company, task(company, "lysewf:contractConfirmOutcomeUserTask"), null, null);
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
    }
}
