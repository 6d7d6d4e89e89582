/*
 * Runs one engineering document review on a sub-project site. The test adds a civil site and links
 * it to the project site through the civil project association. It uploads a drawing and names it
 * on the item as its document, together with a review responsible and one reviewer. After the
 * responsible approves with comments, the confirmation task belongs to the contractor tech user.
 * That task is ended through the set-approved web script rather than the task form. The stored
 * workflow id lets the test check that the instance is inactive afterwards.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The engineering document review from start to end, in an engineering site whose project also has
 * a civil site: a company reviewer discusses, the review responsible approves with comments (which
 * ends the open discussion), and setting the document approved ends the contractor technical
 * group's confirmation.
 */
public class EngineeringDocumentsWorkflowTest {

    @Test
    public void reviewApprovedWithCommentsIsSetApproved() {
        String site = HostTestSupport.unique("eng");
        NodeRef list = subProjectSite(site, "epc-engineering-site", "lysedl:cdlDataList");
        // The civil site is created by admin, and the association from the site named with the
        // -project suffix is added as the system user; the test user needs no rights on either
        // site for that.
        String civilSite = site + "-civil";
        HostTestSupport.createSite(HostTestSupport.ADMIN, civilSite, civilSite, "civil-site", "PUBLIC");
        AuthenticationUtil.runAsSystem(() -> nodeService().createAssociation(siteService().getSite(site + "-project").getNodeRef(),
                siteService().getSite(civilSite).getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT));
        String contractor = person("contractor");
        String company = person("company");
        String discusser = person("discusser");
        String tech = person("tech");
        for (String user : new String[] {contractor, company, discusser, tech}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        addToRoleGroup(site, "SiteContractorRep", contractor);
        addToRoleGroup(site, "SiteCompanyRep", company);
        addToRoleGroup(site, "SiteContractorTech", tech);

        // The uploaded drawing is linked to the item as its document through the form field below.
        NodeRef document = upload(contractor, site, "drawing.pdf");
        NodeRef item = createItem(contractor, "lysedl:cdlDataList", list, new JSONObject()
                .put("prop_lyse_title1", "Lysebotn II Kraftverk")
                .put("prop_lyse_cdlRevisionNumber", "A")
                .put("prop_lyse_cdlDueDate", "2030-02-05T11:00:00.000Z")
                .put("assoc_lyse_cdlDocument_added", document.toString())
                .put("assoc_lysedl_cdlCompanyReviewResponsible_added", personNode(company).toString())
                .put("assoc_lysedl_cdlCompanyReviewers_added", personNode(discusser).toString()));

        startWorkflow(contractor, item, null).expect(200);
        String workflowId = (String) property(item, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals("companyReview", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
        // The discussion task is fetched and left open, so the zero count after the review shows
        // that the outcome ended it.
        task(discusser, "lysewf:engCompanyDiscussionUserTask");

        WorkflowTask review = task(company, "lysewf:engCompanyReviewUserTask");
        assertEquals("Company Review", review.getTitle());
        completeTask(company, review, "approve-with-comments", new JSONObject().put("prop_bpm_comment", "Fix the legend"));
        assertEquals(0, tasks(discusser).size());
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
        // After approve-with-comments, the confirm task goes to the user in the contractor tech
        // role group.
        task(tech, "lysewf:engConfirmOutcomeUserTask");

        // The confirm step is ended through the set-approved web script, called by the tech user
        // with the item's node path and a trailing false. Afterwards the tech user has no tasks
        // left, the status is approved, the workflow id is cleared and the workflow is inactive.
        HostTestSupport.put(tech, "/lyse/api/workflow/set-approved/" + HostTestSupport.nodePath(item.toString()) + "/false",
                new JSONObject()).expect(200);
        assertEquals(0, tasks(tech).size());
        assertEquals("approved", property(item, LyseModel.PROP_CDL_REVIEW_STATUS));
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        assertFalse(workflowService().getWorkflowById(workflowId).isActive());
    }
}
