/*
 * Checks the civil measured quantity workflow end to end as its web scripts drive it, in one test
 * whose steps each rely on the item state the previous step left. createBillNumbers builds the
 * category path Lyse/Prosjekt/<site>/Civil-MQ-Bill-Number, reusing levels that exist, and named
 * finds children by cm:name. The inherited endTask writes task values, ends the user's one task
 * with an outcome and reads back the item's status.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.version.VersionService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.VorWorkflowTestSupport;

/**
 * A civil measured quantity through its web scripts: started, a bill returned for correction and
 * approved, a new version started, the quantity set completed (ending the workflow) and set
 * incompleted again (starting a new one).
 */
public class CivilMeasuredQuantityWorkflowTest extends VorWorkflowTestSupport {

    /**
     * The bill numbers the start task hands out, as categories Lyse/Prosjekt/&lt;site&gt;/Civil-MQ-Bill-Number/&lt;n&gt;
     * (the project set-up makes them from the start-up data).
     */
    private void createBillNumbers(String... numbers) {
        CategoryService categoryService = (CategoryService) context.getBean("CategoryService");
        // Run as system so the category tree can be read and extended whatever user the test last
        // set; the lambda returns null only because runAsSystem needs a result.
        AuthenticationUtil.runAsSystem(() -> {
            NodeRef lyse = null;
            // Walks from the store root to its child named categoryRoot, then to
            // generalclassifiable, which becomes the parent if no Lyse root category exists.
            NodeRef classification = named(named(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), "categoryRoot"),
                    "generalclassifiable");
            // If more than one root category is named Lyse, the last one seen wins.
            for (ChildAssociationRef root : categoryService.getRootCategories(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE,
                    ContentModel.ASPECT_GEN_CLASSIFIABLE)) {
                if ("Lyse".equals(nodeService.getProperty(root.getChildRef(), ContentModel.PROP_NAME))) {
                    lyse = root.getChildRef();
                }
            }
            NodeRef parent = lyse != null ? lyse : categoryService.createCategory(classification, "Lyse");
            // Each level is reused when a subcategory of that name exists and created otherwise,
            // so parent ends on Civil-MQ-Bill-Number.
            for (String name : new String[] {"Prosjekt", site, "Civil-MQ-Bill-Number"}) {
                NodeRef child = nodeService.getChildByName(parent, ContentModel.ASSOC_SUBCATEGORIES, name);
                parent = child != null ? child : categoryService.createCategory(parent, name);
            }
            // Unlike the path levels, the numbers are created without checking for an existing
            // category of the same name.
            for (String number : numbers) {
                categoryService.createCategory(parent, number);
            }
            return null;
        });
    }

    /**
     * Linear scan of all child associations, giving the first child whose cm:name equals the name,
     * or null when none does.
     */
    private NodeRef named(NodeRef parent, String name) {
        for (ChildAssociationRef child : nodeService.getChildAssocs(parent)) {
            if (name.equals(nodeService.getProperty(child.getChildRef(), ContentModel.PROP_NAME))) {
                return child.getChildRef();
            }
        }
        return null;
    }

    @Test
    public void billsAreApprovedAndTheQuantityCompleted() {
        createSite("SiteManager", user("starter"), "SiteCompanyRep", user("company"), "SiteContractorRep", user("contractor"));
        folder("Attachments/Measured quantity");
        createBillNumbers("01", "02", "03", "04");
        // Accumulated quantity starts at 0.0, so the total checked later comes from the approved
        // bill alone.
        NodeRef item = createItem("lysedl:civilMeasuredQuantity", "lyse:civilMqStatus", "not_started", "lyse:civilMqHeading", "Concrete",
                "lyse:civilMqComplete", false, "lyse:civilMqBillNumber", "01", "lyse:civilMqContractQuantity", 100.0, "lyse:civilMqAccumulatedQuantity", 0.0);
        String status = "lyse:civilMqStatus";
        JSONObject nodes = new JSONObject().put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", item.toString())));
        HostTestSupport.post(user("contractor"), "/lyse/api/start-workflow", nodes).expect(200);
        // The start web script stores the workflow id on the item; it is kept to tell the same
        // workflow from a new one later.
        String workflowId = (String) nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertEquals("for_action", nodeService.getProperty(item, q(status)));

        Assert.assertEquals("for_approval", endTask(user("contractor"), "lysewf:civilMeasuredQuantityStartWFUserTask", "for_approval",
                item, status, "lyse:civilMqBillQuantity", 10.0));
        Assert.assertEquals("returned", endTask(user("company"), "lysewf:civilMeasuredQuantityForApprovalUserTask", "returned", item, status));
        // An Integer quantity on the task takes the model's d:double, as the approval adds it up.
        Assert.assertEquals("for_approval2", endTask(user("contractor"), "lysewf:civilMeasuredQuantityForCorrectionUserTask", "for_approval",
                item, status, "lyse:civilMqBillQuantity", 12));
        Assert.assertEquals("approved", endTask(user("company"), "lysewf:civilMeasuredQuantityForApprovalUserTask", "approved", item, status));
        // Worked: 0.0 plus the approved bill of 12 gives 12.0; the first bill of 10.0 was returned
        // and does not count.
        Assert.assertEquals(12.0, ((Number) nodeService.getProperty(item, q("lyse:civilMqAccumulatedQuantity"))).doubleValue(), 0.001);

        JSONObject signalled = HostTestSupport.get(user("contractor"), "/lyse/api/civil-mq-start-new-version-task?nodeRef=" + item).expect(200).json();
        // Starting a new version signals the running workflow, so the reply names the original id.
        Assert.assertEquals(workflowId, signalled.getString("workflowId"));
        Assert.assertEquals("not_completed", nodeService.getProperty(item, q(status)));
        // The item's revision number must match the civilMqRevNo recorded on its current version.
        Assert.assertEquals(nodeService.getProperty(item, q("lyse:civilMqRevNo")),
                ((VersionService) context.getBean("VersionService")).getCurrentVersion(item).getVersionProperty("civilMqRevNo"));
        task(user("contractor"), "lysewf:civilMeasuredQuantityStartWFUserTask");

        JSONObject completed = HostTestSupport.post(user("company"), "/lyse/api/civil-mq/set-completed", nodes).expect(200).json();
        Assert.assertEquals(item.toString(), completed.getJSONArray("success").getString(0));
        // task() last set the contractor as the authenticated user, so the checks below are made
        // as admin.
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
        assertEnded(workflowId, item, status, "completed");
        Assert.assertEquals(Boolean.TRUE, nodeService.getProperty(item, q("lyse:civilMqComplete")));

        HostTestSupport.post(user("company"), "/lyse/api/civil-mq/set-incompleted", nodes).expect(200);
        // Set-incompleted starts a fresh workflow: a different id, status back to approved, and a
        // new start task for the contractor.
        String newWorkflowId = (String) nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(newWorkflowId);
        Assert.assertNotEquals(workflowId, newWorkflowId);
        Assert.assertEquals("approved", nodeService.getProperty(item, q(status)));
        task(user("contractor"), "lysewf:civilMeasuredQuantityStartWFUserTask");
    }
}
