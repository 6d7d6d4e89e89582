/*
 * Runs one contractor document review with several parallel discussions. The company rep is the
 * review responsible and two users are company reviewers. An interface reviewer takes part only
 * through a group named on the item. After the start, the test checks that a second start is
 * refused. One reviewer comments with an attached file and the other discussions are left open.
 * The approve-with-comments outcome must then close those open tasks and set the status before the
 * contractor confirms. The stored workflow id is used at the end to check that the instance is
 * inactive.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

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
 * The contractor's document review from start to end: two company reviewers and an interface
 * reviewer discuss, the review responsible approves with comments (which ends the open discussions)
 * and the contractor confirms.
 */
public class ContractorDocumentsWorkflowTest {

    @Test
    public void reviewApprovedWithCommentsIsConfirmedByTheContractor() {
        String site = HostTestSupport.unique("cdl");
        NodeRef list = site(site, "contractor-project", "lysedl:cdlDataList");
        String contractor = person("contractor");
        String company = person("company");
        String discusser1 = person("discusser");
        String discusser2 = person("discusser");
        String interfaceReviewer = person("interface");
        // The interface reviewer is left out of the site membership loop; it is named on the item
        // only through its group.
        for (String user : new String[] {contractor, company, discusser1, discusser2}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        addToRoleGroup(site, "SiteContractorRep", contractor);
        addToRoleGroup(site, "SiteCompanyRep", company);
        addToRoleGroup(site, "SiteCompanyTech", discusser1);
        String interfaceGroup = HostTestSupport.unique("interfaceReviewers");
        HostTestSupport.addGroupMember(interfaceGroup, interfaceReviewer);
        // The interface reviewers field takes node references, so the group's authority node is
        // looked up, as the system user, under its GROUP_ prefixed authority name.
        NodeRef interfaceGroupNode = AuthenticationUtil.runAsSystem(() -> ((org.alfresco.service.cmr.security.AuthorityService)
                HostTestSupport.context().getBean("AuthorityService")).getAuthorityNodeRef("GROUP_" + interfaceGroup));

        NodeRef item = createItem(contractor, "lysedl:cdlDataList", list, new JSONObject()
                .put("prop_lyse_title1", "Lysebotn II Kraftverk")
                .put("prop_lyse_contractorsDocumentNumber", "123")
                .put("prop_lyse_cdlRevisionNumber", "A")
                .put("prop_lyse_cdlDueDate", "2030-02-05T11:00:00.000Z")
                .put("assoc_lysedl_cdlCompanyReviewResponsible_added", personNode(company).toString())
                .put("assoc_lysedl_cdlCompanyReviewers_added", personNode(discusser1) + "," + personNode(discusser2))
                .put("assoc_lysedl_cdlInterfaceReviewers_added", interfaceGroupNode.toString()));

        startWorkflow(contractor, item, null).expect(200);
        String workflowId = (String) property(item, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals("companyReview", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
        // A second start on the item is refused while the review runs.
        assertNotEquals(200, startWorkflow(contractor, item, null).code);

        // Each reviewer has a discussion task; the first one comments with a file.
        WorkflowTask discussion = task(discusser1, "lysewf:cdlCompanyDiscussionUserTask");
        // These two tasks are fetched but not completed, so they are still open when the review is
        // approved and the test can check that the outcome ended them.
        task(discusser2, "lysewf:cdlCompanyDiscussionUserTask");
        task(interfaceReviewer, "lysewf:cdlInterfaceDiscussionUserTask");
        NodeRef discussionFile = upload(discusser1, site, "discussion.txt");
        completeTask(discusser1, discussion, null, new JSONObject().put("assoc_lysewf_attachments_added", discussionFile.toString()));
        // The file given with the discussion task becomes an attachment of the data list item
        // itself, not only of the task.
        assertTrue(targets(item, LyseDatalistModel.ASSOC_ATTACHMENTS).contains(discussionFile));

        // The responsible approves with comments: the open discussions end, the contractor confirms.
        WorkflowTask review = task(company, "lysewf:cdlCompanyReviewUserTask");
        assertEquals("Company Review", review.getTitle());
        completeTask(company, review, "approve-with-comments", new JSONObject().put("prop_bpm_comment", "Fix the legend"));
        // Both counts are zero only because the review outcome ended the open discussions; neither
        // user completed a task.
        assertEquals(0, tasks(discusser2).size());
        assertEquals(0, tasks(interfaceReviewer).size());
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));

        WorkflowTask confirm = task(contractor, "lysewf:cdlConfirmOutcomeUserTask");
        // The contractor completes the confirm with no transition and no fields, which ends the
        // workflow.
        completeTask(contractor, confirm, null, null);

        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
        // Same check as assertFalse: the saved id still finds the workflow, but the workflow is no
        // longer active.
        assertTrue(!workflowService().getWorkflowById(workflowId).isActive());
    }

    /**
     * Collects the target node of each association of the given type from the node, read as the
     * system user; it returns an empty list when the node has none.
     */
    private static List<NodeRef> targets(NodeRef node, org.alfresco.service.namespace.QName assoc) {
        return AuthenticationUtil.runAsSystem(() -> {
            List<NodeRef> targets = new java.util.ArrayList<NodeRef>();
            for (AssociationRef ref : nodeService().getTargetAssocs(node, assoc)) {
                targets.add(ref.getTargetRef());
            }
            return targets;
        });
    }
}
