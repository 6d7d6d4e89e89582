/*
 * Runs one embedded parts and bolts item on an interface site through its four steps. The
 * contract, supplier and installation responsible fields each name a fresh group that holds one
 * user, built by the group helper. After each completed task, the test reads the item's review
 * status: discussionContractorCivil, then agree, readyForInstallation and installationCompleted.
 * The last task, the contractor's close, clears the workflow id. By then the supplier has no
 * tasks.
 */
package no.quanolia.alfresco.workflow.epb;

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
 * The embedded parts and bolts from start to end: the civil contractor agrees, reports them ready for
 * installation, the installation responsible reports the installation completed and the civil
 * contractor closes after embedding.
 */
public class EpbWorkflowTest {

    @Test
    public void agreedPartsAreInstalledAndEmbedded() {
        String site = HostTestSupport.unique("epb");
        NodeRef list = site(site, "interface-site", "lysedl:epbDataList", "Embedded parts and bolts");
        String contractor = person("contractor");
        String supplier = person("supplier");
        String installer = person("installer");
        for (String user : new String[] {contractor, supplier, installer}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        // The three party fields take group authority nodes, not person nodes, so tasks reach each
        // user through membership of a one-user group.
        NodeRef item = createItem(contractor, "lysedl:epbDataList", list, new JSONObject()
                .put("prop_lyse_epbDescription", "Anchor bolts")
                .put("prop_lyse_epbReadyForInstallation", "2030-02-05T11:00:00.000Z")
                .put("assoc_lysedl_epbContract_added", group(contractor).toString())
                .put("assoc_lysedl_epbSupplier_added", group(supplier).toString())
                .put("assoc_lysedl_epbInstallationResponsible_added", group(installer).toString()));

        startWorkflow(contractor, item, null).expect(200);
        assertEquals("discussionContractorCivil", property(item, LyseModel.PROP_EPB_REVIEW_STATUS));

        // The agree transition is stored as the status value unchanged.
        completeTask(contractor, task(contractor, "lysewf:epbToDiscussionContractorCivilUserTask"), "agree", null);
        assertEquals("agree", property(item, LyseModel.PROP_EPB_REVIEW_STATUS));

        WorkflowTask ready = task(contractor, "lysewf:epbReadyForInstallationUserTask");
        // The ready task's due date equals the item's ready-for-installation property, so the date
        // set on the item becomes that task's deadline.
        assertEquals(property(item, LyseModel.PROP_EPB_READY_FOR_INSTALLATION), ready.getProperties().get(WorkflowModel.PROP_DUE_DATE));
        completeTask(contractor, ready, "ready_for_installation", null);
        assertEquals("readyForInstallation", property(item, LyseModel.PROP_EPB_REVIEW_STATUS));

        // The installer is in the installation responsible group, so this task is the installer's
        // and not the contractor's.
        completeTask(installer, task(installer, "lysewf:epbInstallationCompletedUserTask"), "installation_completed", null);
        assertEquals("installationCompleted", property(item, LyseModel.PROP_EPB_REVIEW_STATUS));

        completeTask(contractor, task(contractor, "lysewf:epbReadyForEmbeddingUserTask"), "close", null);
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        // The supplier group is named on the item but holds no task when the run ends, after the
        // close has cleared the workflow id.
        assertEquals(0, tasks(supplier).size());
    }

    /** A new group holding the user, as an authority node. */
    private static NodeRef group(String user) {
        // A new unique group is made on each call, so each party field gets its own group; its
        // node is then looked up as the system user under the GROUP_ prefixed authority name.
        String group = HostTestSupport.unique("group");
        HostTestSupport.addGroupMember(group, user);
        return AuthenticationUtil.runAsSystem(() -> ((AuthorityService) HostTestSupport.context().getBean("AuthorityService"))
                .getAuthorityNodeRef("GROUP_" + group));
    }
}
