/*
 * Drives one company document review through the calls its users would make. It builds a
 * sub-project site with a company document data list and creates four users. All four become site
 * contributors, and two of them join the company rep and company tech role groups. An item is
 * created naming the company user as review responsible and one reviewer. Starting the workflow
 * stores its id on the item, and the test keeps that id so it can check at the end that the
 * instance has stopped. The review status is read after each step, so the tasks must be completed
 * in the order shown.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The company's document review from start to end: a company reviewer discusses, the review
 * responsible rejects (which ends the open discussion) and the company's technical representative
 * confirms.
 */
public class CompanyDocumentsWorkflowTest {

    @Test
    public void rejectedReviewIsConfirmedByTheCompanyTechnicalRepresentative() {
        String site = HostTestSupport.unique("cd");
        NodeRef list = subProjectSite(site, "contractor-project", "lysedl:companysDocumentDataList");
        String author = person("author");
        String company = person("company");
        String companyTech = person("companytech");
        String discusser = person("discusser");
        for (String user : new String[] {author, company, companyTech, discusser}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        addToRoleGroup(site, "SiteCompanyRep", company);
        addToRoleGroup(site, "SiteCompanyTech", companyTech);

        NodeRef item = createItem(author, "lysedl:companysDocumentDataList", list, new JSONObject()
                .put("prop_lyse_companysDocumentTitle1", "Lysebotn II Kraftverk")
                .put("prop_lyse_companysDocumentNumber", "123")
                .put("prop_lyse_cdlRevisionNumber", "A")
                .put("prop_lyse_companysDocumentDueDate", "2030-02-05T11:00:00.000Z")
                .put("assoc_lysedl_companysDocumentCompanyReviewResponsible_added", personNode(company).toString())
                .put("assoc_lysedl_companysDocumentCompanyReviewers_added", personNode(discusser).toString()));

        startWorkflow(author, item, null).expect(200);
        String workflowId = (String) property(item, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals("companyReview", property(item, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

        // The discussion task is fetched but never completed, so it is still open when the review
        // ends; the zero task count after the reject shows that the reject outcome closed it.
        task(discusser, "lysewf:companysDocumentCompanyDiscussionUserTask");
        WorkflowTask review = task(company, "lysewf:companysDocumentCompanyReviewUserTask");
        assertEquals("Company Review", review.getTitle());
        completeTask(company, review, "reject", new JSONObject().put("prop_bpm_comment", "Wrong revision"));
        assertEquals(0, tasks(discusser).size());
        // The rejected status is already set when the review task ends, before the technical
        // representative has confirmed anything.
        assertEquals("rejected", property(item, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

        // The confirm task goes to the user in the company tech role group and is completed with
        // no transition and no form fields.
        completeTask(companyTech, task(companyTech, "lysewf:companysDocumentConfirmOutcomeUserTask"), null, null);
        // After the confirm, the workflow id is cleared from the item but the rejected status
        // stays, so the item still records the outcome once the workflow is gone.
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        assertEquals("rejected", property(item, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));
        assertFalse(workflowService().getWorkflowById(workflowId).isActive());
    }
}
