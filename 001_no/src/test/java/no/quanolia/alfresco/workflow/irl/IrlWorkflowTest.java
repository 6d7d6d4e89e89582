/*
 * Runs one interface requirement item from creation to closing. The definer creates the item,
 * naming the definer and the supplier each through a new group of their own, and starts the
 * workflow. The supplier agrees and moves the due date, then delivers, and the definer closes. The
 * review status property is checked after every step. The delivery task's due date must match the
 * item's due date as it stands after the move, and the workflow id must be empty at the end.
 */
package no.quanolia.alfresco.workflow.irl;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The interface requirement from start to end: the supplier agrees (moving the due date), delivers,
 * and the definer closes; every task is due on the item's due date.
 */
public class IrlWorkflowTest {

    @Test
    public void agreedRequirementIsDeliveredAndClosed() {
        String site = HostTestSupport.unique("irl");
        NodeRef list = site(site, "interface-site", "lysedl:irlDataList", "Interface Requirement list");
        String definer = person("definer");
        String supplier = person("supplier");
        // Both users are plain contributors, so the definer and supplier tasks go to them only
        // through the groups set on the item.
        for (String user : new String[] {definer, supplier}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        // The `_added` form fields add associations. Each takes the node of a group that holds
        // just one of the two users.
        NodeRef item = createItem(definer, "lysedl:irlDataList", list, new JSONObject()
                .put("prop_lyse_irlRequirementSpecification", "Second irlDataList")
                .put("prop_lyse_irlDueDate", "2030-02-05T11:00:00.000Z")
                .put("assoc_lysedl_irlRequirementDefiner_added", group(definer).toString())
                .put("assoc_lysedl_irlSupplier_added", group(supplier).toString()));

        // The item's name is built from the requirement specification with a "1 - " prefix.
        assertEquals("1 - Second irlDataList", property(item, ContentModel.PROP_NAME));
        startWorkflow(definer, item, null).expect(200);
        // Starting the workflow sets the review status to discussionSupplier before any task is
        // completed.
        assertEquals("discussionSupplier", property(item, LyseModel.PROP_IRL_REVIEW_STATUS));

        // The agree outcome carries a later due date, 2031-03-05 instead of 2030-02-05, which is
        // written onto the item.
        completeTask(supplier, task(supplier, "lysewf:irlToDiscussionSupplierUserTask"), "agree",
                new JSONObject().put("prop_lyse_irlDueDate", "2031-03-05T11:00:00.000Z"));
        assertEquals("agree", property(item, LyseModel.PROP_IRL_REVIEW_STATUS));

        WorkflowTask delivered = task(supplier, "lysewf:irlDeliveredUserTask");
        // The item's due date is read after the agree step, so the delivery task must carry the
        // moved 2031 date and not the one the item was created with.
        assertEquals(property(item, LyseModel.PROP_IRL_DUE_DATE), delivered.getProperties().get(WorkflowModel.PROP_DUE_DATE));
        completeTask(supplier, delivered, "submit_to_definer", null);
        // Submitting to the definer sets the status to "done", not to the outcome's name.
        assertEquals("done", property(item, LyseModel.PROP_IRL_REVIEW_STATUS));

        completeTask(definer, task(definer, "lysewf:irlForClosingUserTask"), "close", null);
        assertEquals("closed", property(item, LyseModel.PROP_IRL_REVIEW_STATUS));
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
    }

    /** A new group holding the user, as an authority node. */
    private static NodeRef group(String user) {
        String group = HostTestSupport.unique("group");
        HostTestSupport.addGroupMember(group, user);
        return AuthenticationUtil.runAsSystem(() -> ((AuthorityService) HostTestSupport.context().getBean("AuthorityService"))
                .getAuthorityNodeRef("GROUP_" + group));
    }
}
