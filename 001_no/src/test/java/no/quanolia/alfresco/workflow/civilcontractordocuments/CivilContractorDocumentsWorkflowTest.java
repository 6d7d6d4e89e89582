/*
 * Two tests of the civil contractor's document review on a civil site to which each test adds its
 * own list of type lysedl:civilCdlDataList through civilCdlList. The first runs the whole review:
 * a company tech discusses with a file, the company rep approves with comments, the contractor
 * confirms and the workflow id is cleared. The second checks that the review starts when the item
 * has no document association. Both use the static helpers of DocumentWorkflowTestSupport and a
 * unique site per test.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The civil contractor's document review from start to end, on a data list of civil contractor's
 * documents added to a civil site (the site set-up makes none): a company reviewer discusses with a
 * file, the review responsible approves with comments and the contractor confirms.
 */
public class CivilContractorDocumentsWorkflowTest {

    /**
     * Type and property names of the Alfresco data list model, used to create the list node
     * directly.
     */
    private static final QName DATA_LIST = QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataList");
    private static final QName DATA_LIST_ITEM_TYPE = QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataListItemType");

    @Test
    public void reviewApprovedWithCommentsIsConfirmedByTheContractor() {
        String site = HostTestSupport.unique("civilcdl");
        // The list this call returns is not used; the items go into the list made next.
        site(site, "civil-site", "lysedl:cdlDataList");
        NodeRef list = civilCdlList(site);
        String contractor = person("contractor");
        String company = person("company");
        String discusser = person("discusser");
        for (String user : new String[] {contractor, company, discusser}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        addToRoleGroup(site, "SiteContractorRep", contractor);
        addToRoleGroup(site, "SiteCompanyRep", company);
        // Here the discusser reviews for the company side, as SiteCompanyTech.
        addToRoleGroup(site, "SiteCompanyTech", discusser);

        NodeRef document = upload(contractor, site, "document.pdf");
        NodeRef item = createItem(contractor, "lysedl:civilCdlDataList", list, new JSONObject()
                .put("prop_lyse_civilTitle1", "Lysebotn II Kraftverk")
                .put("prop_lyse_cdlRevisionNumber", "A")
                .put("assoc_lyse_civilCdlDocument_added", document.toString())
                .put("assoc_lysedl_civilCdlCompanyReviewResponsible_added", personNode(company).toString())
                .put("assoc_lysedl_civilCdlCompanyReviewers_added", personNode(discusser).toString()));

        // This review is started by the contractor, not the company.
        startWorkflow(contractor, item, null).expect(200);
        assertEquals("companyReview", property(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));

        NodeRef file = upload(discusser, site, "remarks.txt");
        completeTask(discusser, task(discusser, "lysewf:civilCdlCompanyDiscussionUserTask"), null,
                new JSONObject().put("assoc_lysewf_attachments_added", file.toString()));
        // The discussion file becomes the item's first attachment and gets the locked aspect; both
        // are read as system.
        AssociationRef attachment = AuthenticationUtil.runAsSystem(() -> nodeService().getTargetAssocs(item, LyseDatalistModel.ASSOC_ATTACHMENTS).get(0));
        assertEquals(file, attachment.getTargetRef());
        assertTrue(AuthenticationUtil.runAsSystem(() -> nodeService().hasAspect(file, LyseModel.ASPECT_LOCKED)));

        WorkflowTask review = task(company, "lysewf:civilCdlCompanyReviewUserTask");
        assertEquals("Company Review", review.getTitle());
        // Sets approvedWithComments; the contractor then confirms the outcome with no values.
        completeTask(company, review, "approve-with-comments", new JSONObject().put("prop_bpm_comment", "Fix the legend"));
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));

        completeTask(contractor, task(contractor, "lysewf:civilCdlConfirmOutcomeUserTask"), null, null);
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        assertEquals("approvedWithComments", property(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
    }

    @Test
    public void reviewStartsOnAnItemWithoutADocument() {
        String site = HostTestSupport.unique("civilcdl");
        site(site, "civil-site", "lysedl:cdlDataList");
        NodeRef list = civilCdlList(site);
        String contractor = person("contractor");
        String company = person("company");
        HostTestSupport.addSiteMember(site, contractor, "SiteContributor");
        HostTestSupport.addSiteMember(site, company, "SiteContributor");
        addToRoleGroup(site, "SiteContractorRep", contractor);
        addToRoleGroup(site, "SiteCompanyRep", company);

        // The company user is both review responsible and reviewer, and no document association is
        // added through the form.
        NodeRef item = createItem(contractor, "lysedl:civilCdlDataList", list, new JSONObject()
                .put("prop_lyse_civilTitle1", "Lysebotn II Kraftverk")
                .put("prop_lyse_cdlRevisionNumber", "A")
                .put("assoc_lysedl_civilCdlCompanyReviewResponsible_added", personNode(company).toString())
                .put("assoc_lysedl_civilCdlCompanyReviewers_added", personNode(company).toString()));
        // Replaces the item's civilCdlDocument associations with an empty list as system, so the
        // item has none when the workflow starts.
        AuthenticationUtil.runAsSystem(() -> {
            nodeService().setAssociations(item, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT, new ArrayList<NodeRef>());
            return null;
        });

        // Starting must still return 200 and set companyReview with no document to review.
        startWorkflow(contractor, item, null).expect(200);
        assertEquals("companyReview", property(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
    }

    /**
     * Creates a dl:dataList named Civil Contractors Documents in the site's dataLists container,
     * with lysedl:civilCdlDataList as its item type so items of that type can go in it. The
     * association name civilCdl is fixed, so one list per site is expected; each test makes a new
     * site.
     */
    private static NodeRef civilCdlList(String site) {
        return AuthenticationUtil.runAsSystem(() -> {
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, "Civil Contractors Documents");
            properties.put(DATA_LIST_ITEM_TYPE, "lysedl:civilCdlDataList");
            return nodeService().createNode(siteService().getContainer(site, "dataLists"), ContentModel.ASSOC_CONTAINS,
                    QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), "civilCdl"), DATA_LIST, properties).getChildRef();
        });
    }
}
