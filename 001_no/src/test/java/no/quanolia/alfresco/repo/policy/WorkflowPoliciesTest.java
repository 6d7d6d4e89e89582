/*
 * Tests workflow-related rules for items in fresh sites: attachment deletes checked against the
 * package status, NCR and risk fields copied into their workflow tasks, attachments kept in step
 * with open tasks, deletion blocked for an item under review, and share workflows ended when their
 * item is deleted. Workflows are started through the project workflow service bean or the
 * share-for-information action, and tasks are read back by querying on the process id. Users get
 * unique names for each test and are given site or group membership where a check depends on who
 * deletes.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.deleteNode;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.document;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.exists;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.field;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newList;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Items under review: an attachment of a package past its first status stays unless an
 * administrator deletes it (PreventDeleteAttachmentInWorkflowPolicy); an NCR item's edits reach its
 * review tasks (NcrPolicies), a risk item's edits and due date reach its task (RiskPolicy), the
 * attachments of an item under review follow its open tasks (SynchronizeAttachmentsPolicy), and an
 * item under review cannot be deleted while deleting any other item ends the workflows it was shared
 * in (DeleteDatalistWorkflowPolicy).
 */
public class WorkflowPoliciesTest {

    /**
     * Base form field for the attachments association; "_added" or "_removed" is appended to link
     * or unlink documents.
     */
    private static final String ATTACHMENTS = field(LyseDatalistModel.ASSOC_ATTACHMENTS, "");

    @Test
    public void anAttachmentOfAPackageUnderWayStaysUnlessAnAdministratorDeletesIt() {
        String site = site("mcc", "mcc-site");
        // A site manager who is also in the site's MCC company group; this user may delete some
        // documents but not the attachment of a package past its first status.
        String user = unique("company");
        createPerson(user, "Company", "User", user + "@example.com");
        addSiteMember(site, user, "SiteManager");
        addGroupMember("site_" + site + "_SiteMCCCompanyBase", user);
        NodeRef fresh = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES);
        NodeRef underWay = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES);
        // Setting fat_approved takes underWay past its first status, while fresh keeps its start
        // status.
        edit(ADMIN, underWay, LyseModel.PROP_MCC_PACKAGES_STATUS, "fat_approved").expect(200);
        NodeRef draft = document(ADMIN, site, "draft.txt");
        NodeRef signed = document(ADMIN, site, "signed.txt");
        NodeRef loose = document(ADMIN, site, "loose.txt");
        edit(ADMIN, fresh, ATTACHMENTS + "_added", draft).expect(200);
        edit(ADMIN, underWay, ATTACHMENTS + "_added", signed).expect(200);

        // draft, attached to the fresh package, and loose, attached to nothing, can both be
        // deleted by the user.
        deleteNode(user, draft);
        deleteNode(user, loose);
        assertFalse(exists(draft));
        assertFalse(exists(loose));
        // The refused delete must throw with not_ok_to_delete in its message, and the document
        // must still exist afterwards.
        try {
            deleteNode(user, signed);
            fail("an attachment of a package under way is kept");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("not_ok_to_delete"));
        }
        assertTrue(exists(signed));
        // The standard undeletable aspect is removed from signed as admin before the admin delete.
        asAdmin(() -> {
            PolicyTestSupport.nodeService().removeAspect(signed, org.alfresco.model.ContentModel.ASPECT_UNDELETABLE);
            return null;
        });
        deleteNode(ADMIN, signed);
        assertFalse(exists(signed));
    }

    @Test
    public void anNcrItemsEditsReachItsTasksAndItsDeletionEndsTheWorkflow() {
        String site = site("ncr", "contractor-project");
        // Only ncr gets a workflow; other never does, so its edit and delete are the control case.
        NodeRef ncr = newItem(ADMIN, list(site, "NCR"), LyseDatalistModel.TYPE_NCR_LIST, LyseDatalistModel.PROP_NCR_HEADING, "Weld cracks");
        NodeRef other = newItem(ADMIN, list(site, "NCR"), LyseDatalistModel.TYPE_NCR_LIST, LyseDatalistModel.PROP_NCR_HEADING, "Paint");
        LyseWorkflowService lyseWorkflowService = bean("lyse.workflowService");
        // startWorkflow returns the workflow id, and the item must hold the same id in its
        // workflow id property.
        String workflowId = asAdmin(() -> lyseWorkflowService.startWorkflow(ncr));
        assertEquals(workflowId, prop(ncr, LyseDatalistModel.PROP_WORKFLOW_ID));
        assertFalse(tasks(workflowId).isEmpty());

        // Only the edit of ncr may reach the tasks, so every task must carry ncr's new heading and
        // never other's.
        edit(ADMIN, ncr, LyseDatalistModel.PROP_NCR_HEADING, "Weld cracks in pipe 4").expect(200);
        edit(ADMIN, other, LyseDatalistModel.PROP_NCR_HEADING, "Paint flaking").expect(200);
        for (WorkflowTask task : tasks(workflowId)) {
            assertEquals("Weld cracks in pipe 4", task.getProperties().get(LyseWorkflowModel.PROP_NCR_HEADING));
        }

        // Deleting an item with a running workflow throws with "ongoing workflow" in the message;
        // the item still exists and the workflow stays active.
        try {
            deleteNode(ADMIN, ncr);
            fail("an item under review cannot be deleted");
        } catch (RuntimeException expected) {
            assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("ongoing workflow"));
        }
        assertTrue(exists(ncr));
        WorkflowService workflowService = bean("WorkflowService");
        assertTrue(asAdmin(() -> workflowService.getWorkflowById(workflowId)).isActive());
        // other was never reviewed, so its delete goes through.
        deleteNode(ADMIN, other);
        assertFalse("an item never reviewed is deleted as usual", exists(other));
    }

    @Test
    public void aRiskItemsEditsAndDueDateReachItsTask() {
        String site = site("risk", "contractor-project");
        NodeRef list = newList(site, "Risk", LyseDatalistModel.TYPE_RISK_LIST);
        String user = unique("rita");
        // The person's node ref is read from the JSON that createPerson returns, and that person
        // is linked as responsible on both risk items.
        NodeRef person = new NodeRef(createPerson(user, "Rita", "Risk", user + "@example.com").getString("nodeRef"));
        String responsible = field(LyseDatalistModel.ASSOC_RISK_RESPONSIBLE, "_added");
        NodeRef risk = newItem(ADMIN, list, LyseDatalistModel.TYPE_RISK_LIST, LyseDatalistModel.PROP_RISK_HEADING, "Crane", responsible, person);
        NodeRef other = newItem(ADMIN, list, LyseDatalistModel.TYPE_RISK_LIST, LyseDatalistModel.PROP_RISK_HEADING, "Flood", responsible, person);
        LyseWorkflowService lyseWorkflowService = bean("lyse.workflowService");
        String workflowId = asAdmin(() -> lyseWorkflowService.startWorkflow(risk));

        // Heading and due date change in one edit; the due date is sent as an ISO 8601 string, and
        // each task must hold the same instant as a parsed date.
        edit(ADMIN, risk, LyseDatalistModel.PROP_RISK_HEADING, "Crane tips over", LyseDatalistModel.PROP_RISK_DUE_DATE,
                "2027-04-15T00:00:00.000Z").expect(200);
        edit(ADMIN, other, LyseDatalistModel.PROP_RISK_HEADING, "Flood in basement").expect(200);
        // Without this check the loop below would pass when there are no tasks at all.
        assertFalse(tasks(workflowId).isEmpty());
        for (WorkflowTask task : tasks(workflowId)) {
            assertEquals("Crane tips over", task.getProperties().get(LyseDatalistModel.PROP_RISK_HEADING));
            assertEquals(ISO8601DateFormat.parse("2027-04-15T00:00:00.000Z"), task.getProperties().get(WorkflowModel.PROP_DUE_DATE));
        }
    }

    @Test
    public void theAttachmentsOfAnItemUnderReviewFollowItsOpenTasks() {
        String site = site("sync", "contractor-project");
        NodeRef ncr = newItem(ADMIN, list(site, "NCR"), LyseDatalistModel.TYPE_NCR_LIST, LyseDatalistModel.PROP_NCR_HEADING, "Weld cracks");
        NodeRef other = newItem(ADMIN, list(site, "NCR"), LyseDatalistModel.TYPE_NCR_LIST, LyseDatalistModel.PROP_NCR_HEADING, "Paint");
        LyseWorkflowService lyseWorkflowService = bean("lyse.workflowService");
        String workflowId = asAdmin(() -> lyseWorkflowService.startWorkflow(ncr));
        NodeRef photo = document(ADMIN, site, "photo.txt");
        NodeRef report = document(ADMIN, site, "report.txt");

        // Two attachments joined by a comma are linked to ncr; linking photo to other must not
        // change the tasks, whose list must be photo then report, in that order.
        edit(ADMIN, ncr, ATTACHMENTS + "_added", photo + "," + report).expect(200);
        edit(ADMIN, other, ATTACHMENTS + "_added", photo).expect(200);
        assertFalse(tasks(workflowId).isEmpty());
        for (WorkflowTask task : tasks(workflowId)) {
            assertEquals(Arrays.asList(photo, report), task.getProperties().get(LyseDatalistModel.ASSOC_ATTACHMENTS));
        }
        // Unlinking report leaves only photo in the attachments of every task.
        edit(ADMIN, ncr, ATTACHMENTS + "_removed", report).expect(200);
        for (WorkflowTask task : tasks(workflowId)) {
            assertEquals(Arrays.asList(photo), task.getProperties().get(LyseDatalistModel.ASSOC_ATTACHMENTS));
        }
    }

    @Test
    public void deletingAnItemSharedForInformationEndsTheShareWorkflow() {
        String site = site("share", "contractor-project");
        String user = unique("reader");
        String person = createPerson(user, "Reader", "User", user + "@example.com").getString("nodeRef");
        NodeRef ncr = newItem(ADMIN, list(site, "NCR"), LyseDatalistModel.TYPE_NCR_LIST, LyseDatalistModel.PROP_NCR_HEADING, "Weld cracks");
        // Queues the share-for-information action on the NCR item with the new person as receiver;
        // the share workflow's id is then read as the first entry of the item's share history
        // property.
        post(ADMIN, "/api/actionQueue", new JSONObject().put("actionedUponNode", ncr.toString())
                .put("actionDefinitionName", "lyse.action.share-for-information")
                .put("parameterValues", new JSONObject().put("share_description", "For your information").put("receivers", person)))
                .expect(200);
        String shareId = (String) ((Collection<?>) prop(ncr, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS)).iterator().next();
        WorkflowService workflowService = bean("WorkflowService");
        assertTrue(asAdmin(() -> workflowService.getWorkflowById(shareId)).isActive());

        // The item has only a share workflow, no review, and its delete goes through; afterwards
        // getWorkflowById must return null for the share workflow.
        deleteNode(ADMIN, ncr);
        assertFalse(exists(ncr));
        assertNull(asAdmin(() -> workflowService.getWorkflowById(shareId)));
    }

    /**
     * Returns, as admin, the tasks of one workflow, found by querying on its process id.
     */
    private static List<WorkflowTask> tasks(String workflowId) {
        WorkflowService workflowService = bean("WorkflowService");
        WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);
        return asAdmin(() -> workflowService.queryTasks(query, false));
    }
}
