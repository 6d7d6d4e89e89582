/*
 * Runs one interface access schedule item on an interface site. The receiver and supplier fields
 * each name a fresh group holding one user. The receiver agrees and passes a changed agreed date
 * through the task form. The supplier's ready task is then checked to be due on the agreed date
 * held by the item. The supplier completes it with an uploaded file, which is stored under the
 * folder named after the list. The receiver's approval sets interfaceApproved and clears the
 * workflow id.
 */
package no.quanolia.alfresco.workflow.ias;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The interface access schedule from start to end: the receiver agrees a date, the supplier reports
 * the interface ready (the task is due on the agreed date) and the receiver approves.
 */
public class IasWorkflowTest {

    @Test
    public void agreedInterfaceIsReportedReadyAndApproved() {
        String site = HostTestSupport.unique("ias");
        NodeRef list = site(site, "interface-site", "lysedl:iasDataList", "Interface Access schedule");
        String receiver = person("receiver");
        String supplier = person("supplier");
        for (String user : new String[] {receiver, supplier}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        NodeRef item = createItem(receiver, "lysedl:iasDataList", list, new JSONObject()
                .put("prop_lyse_iasHeading", "Access to the tunnel")
                .put("prop_lyse_iasAgreedDate", "2030-02-05T11:00:00.000Z")
                .put("assoc_lysedl_iasInterfaceReceiver_added", group(receiver).toString())
                .put("assoc_lysedl_iasInterfaceSupplier_added", group(supplier).toString()));

        startWorkflow(receiver, item, null).expect(200);
        assertEquals("discussionInterfaceReceiver", property(item, LyseModel.PROP_IAS_REVIEW_STATUS));

        // The agree step sends a new agreed date in the task form, so the date can change during
        // the discussion.
        completeTask(receiver, task(receiver, "lysewf:iasToDiscussionInterfaceReceiverUserTask"), "agree",
                new JSONObject().put("prop_lyse_iasAgreedDate", "2031-03-05T11:00:00.000Z"));
        assertEquals("dateAgreed", property(item, LyseModel.PROP_IAS_REVIEW_STATUS));

        WorkflowTask ready = task(supplier, "lysewf:iasInterfaceReadyUserTask");
        // The ready task's due date is compared with whatever agreed date the item holds after the
        // agree step.
        assertEquals(property(item, LyseModel.PROP_IAS_AGREED_DATE), ready.getProperties().get(WorkflowModel.PROP_DUE_DATE));
        NodeRef file = upload(supplier, site, "ready.txt");
        completeTask(supplier, ready, "ready_for_approval", new JSONObject().put("assoc_lysewf_attachments_added", file.toString()));
        assertEquals("readyForApproval", property(item, LyseModel.PROP_IAS_REVIEW_STATUS));
        // The file's grandparent folder carries the list name passed to site(), which shows the
        // upload landed in this list's folder tree.
        assertEquals("Interface Access schedule", AuthenticationUtil.runAsSystem(() -> name(nodeService().getPrimaryParent(
                nodeService().getPrimaryParent(file).getParentRef()).getParentRef())));

        completeTask(receiver, task(receiver, "lysewf:iasInterfaceReadyForApprovalUserTask"), "approved", null);
        assertEquals("interfaceApproved", property(item, LyseModel.PROP_IAS_REVIEW_STATUS));
        // The approval ends the workflow: the id is cleared while the interfaceApproved status
        // stays on the item.
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
    }

    /** A new group holding the user, as an authority node. */
    private static NodeRef group(String user) {
        // Each call makes a new unique group holding the user, and its node is looked up as the
        // system user under the GROUP_ prefixed authority name.
        String group = HostTestSupport.unique("group");
        HostTestSupport.addGroupMember(group, user);
        return AuthenticationUtil.runAsSystem(() -> ((AuthorityService) HostTestSupport.context().getBean("AuthorityService"))
                .getAuthorityNodeRef("GROUP_" + group));
    }
}
