/*
 * Exercises the NCR workflow on data list items in a project site, run against a live repository
 * by the Alfresco test runner. One-time setup creates a private project site, a contractor user
 * and a company user, and puts each user in the site role group the tests rely on. The static
 * fields keep these across test methods. Each test creates an NCR item as the contractor, starts
 * its workflow, then switches between the two users to act on pooled tasks. It checks item status,
 * task properties synced from the item, attachment propagation and workflow cleanup. A second test
 * covers deleting an item that still has a running workflow.
 */
package no.quanolia.alfresco.repo.it.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests execute inside the remote repository at this endpoint, so the service fields inherited
 * from the base class talk to that repository rather than an embedded one.
 */
@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class NCRWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Static so that values created by the first setup run survive into later test methods, since
     * JUnit builds a fresh instance for each method.
     */
    private static SiteInfo site = null;
    private static String contractorUser = null;

    private static String companyUser = null;

    private static NodeRef contractorUserNodeRef = null;
    private static NodeRef companyUserNodeRef = null;

    /**
     * Tracks whether one-time setup has run for this class; the setup block runs only while
     * isClassInitialzed returns false.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(NCRWorkflowIntegrationTest.class);

    @Before
    public void beforeClassSetup() {
        // Site creation, user creation and group membership changes all run as admin; the context
        // is cleared again at the end so each test picks its user explicitly.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        if (!initClassHelper.isClassInitialzed()) {
            // The timestamp suffix gives each run against the same repository a new site short
            // name, so a leftover site from an earlier run does not clash.
            site = this.createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(site);

            // Same timestamp trick keeps user names unique across runs; the node refs returned by
            // createUser are stored alongside the names.
            contractorUser = "contractor" + System.currentTimeMillis();
            contractorUserNodeRef = createUser(contractorUser);

            companyUser = "company" + System.currentTimeMillis();
            companyUserNodeRef = createUser(companyUser);

            // getSiteRoleGroup turns the site short name and role into the group authority name;
            // membership here decides which pooled tasks each user sees later.
            String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
            _authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);

            String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
            _authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

            // Marks setup as done so that later test methods skip the site and user creation
            // above.
            initClassHelper.disableNotNeededInBeforeClass();
        }
		// Clearing the context here means every test must call setCurrentUser before touching the
		// repository.
		_authenticationComponent.clearCurrentSecurityContext();

    }

    /**
     * Resolves the site's "dataLists" container and the list named "NCR" inside it, then creates a
     * new item there; the test fails at once if the container is absent.
     */
    private NodeRef createNcr() {
        if(!_siteService.hasContainer(site.getShortName(), "dataLists"))
            Assert.fail("Datalist container gone missing!");

        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef ncrList = projectService.getDataListByName(datalistContainer, "NCR");

        NodeRef ncrNodeRef = createNcr(ncrList);

        return ncrNodeRef;
    }

    /**
     * Every item starts with status DRAFT and fixed heading, date and text values;
     * testApproveWithComments later compares these exact values against the approval task's
     * properties.
     */
    private NodeRef createNcr(final NodeRef ncrList) {
        PropertyMap properties = new PropertyMap();
        properties.put(LyseDatalistModel.PROP_NCR_STATUS, LyseDatalistModel.NcrStatus.DRAFT.getValue());
        properties.put(LyseDatalistModel.PROP_NCR_HEADING, "my first test NCR!");
        properties.put(LyseDatalistModel.PROP_NCR_DATE, new DateTime(2014, 10, 17, 11, 0, 0, 0).toDate());
        properties.put(LyseDatalistModel.PROP_NCR_CONSEQUENCES, "The consequence");
        properties.put(LyseDatalistModel.PROP_NCR_REASON, "The reason");
        properties.put(LyseDatalistModel.PROP_NCR_DESCRIPTION, "The description");
        properties.put(LyseDatalistModel.PROP_NCR_RESPONSE, "Response comment");

        ChildAssociationRef ncrChildNodeRef = null;

        try {
            // A fresh GUID as the association name keeps each child association distinct when
            // several NCRs are created in the same list.
            ncrChildNodeRef = _nodeService.createNode(ncrList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_NCR_LIST, properties);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return ncrChildNodeRef.getChildRef();
    }

    /**
     * Runs startWorkflow in a read-write transaction (readOnly false) that always gets a new
     * transaction (requiresNew true), and returns the workflow instance id that startWorkflow
     * yields.
     */
    private String start(final NodeRef ncrNodeRef) {
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(ncrNodeRef);
            }
        }, false, true);
    }

    @Test
    public void testApproveWithComments() throws Exception {
        // The contractor creates the NCR and starts its workflow.
        _authenticationComponent.setCurrentUser(contractorUser);
        final NodeRef ncrNodeRef = createNcr();
        String workflowInstanceId = start(ncrNodeRef);

        Assert.assertNotNull(workflowInstanceId);
        // Starting the workflow must also record the instance id on the item itself.
        Assert.assertEquals(workflowInstanceId, _nodeService.getProperty(ncrNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID));

        _authenticationComponent.setCurrentUser(companyUser);
        // After the start, the company user should see exactly one pooled task, the approval task,
        // and the item status should have moved from DRAFT to REVIEW.
        List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
        Assert.assertEquals(1L, tasks.size());
        WorkflowTask ncrApprovalTask = tasks.get(0);
        Assert.assertEquals("lysewf:ncrApprovalTask", ncrApprovalTask.getName());
        Assert.assertEquals(_nodeService.getProperty(ncrNodeRef, LyseDatalistModel.PROP_NCR_STATUS), LyseDatalistModel.NcrStatus.REVIEW.getValue());

        // Each item value set in createNcr must appear on the task under the matching
        // workflow-model property.
        Map<QName, Serializable> taskProperties = ncrApprovalTask.getProperties();
        Assert.assertEquals("my first test NCR!", taskProperties.get(LyseWorkflowModel.PROP_NCR_HEADING));
        Assert.assertEquals(new DateTime(2014, 10, 17, 11, 0, 0, 0).toDate(), taskProperties.get(LyseWorkflowModel.PROP_NCR_DATE));
        Assert.assertEquals("The consequence", taskProperties.get(LyseWorkflowModel.PROP_NCR_CONSEQUENCES));
        Assert.assertEquals("The reason", taskProperties.get(LyseWorkflowModel.PROP_NCR_REASON));
        Assert.assertEquals("The description", taskProperties.get(LyseWorkflowModel.PROP_NCR_DESCRIPTION));
        Assert.assertEquals("Response comment", taskProperties.get(LyseWorkflowModel.PROP_NCR_RESPONSE));

        // Adds a document library file to the task's attachment association inside taskProperties;
        // updateTask then persists it so it can later be checked on the item.
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(ncrApprovalTask.getId(), taskProperties, null, null);

        _authenticationComponent.setCurrentUser(contractorUser);
        // The contractor edits the item heading in its own committed transaction, so the task can
        // be re-read afterwards to see whether the change reached it.
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                _nodeService.setProperty(ncrNodeRef, LyseDatalistModel.PROP_NCR_HEADING, "New heading");
                return null;
            }
        }, false, true);

        _authenticationComponent.setCurrentUser(companyUser);
        // Re-reading the task by id rather than reusing the earlier map proves the item edit was
        // pushed into the open task's properties.
        Map<QName, Serializable> propsAfterUpdate = workflowService.getTaskById(ncrApprovalTask.getId()).getProperties();
        Assert.assertEquals("New heading", propsAfterUpdate.get(LyseWorkflowModel.PROP_NCR_HEADING));

        /* Reject */
        propsAfterUpdate.put(LyseWorkflowModel.PROP_NCR_APPROVAL_USERTASK_OUTCOME, LyseWorkflowModel.NCRApprovalTaskOutcome.REJECTED.getValue());

        // The outcome is written to the task first and the task is ended afterwards in a separate
        // new transaction, so the workflow sees REJECTED when it takes the transition.
        workflowService.updateTask(ncrApprovalTask.getId(), propsAfterUpdate, null, null);
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(ncrApprovalTask.getId(), null);
                return null;
            }
        }, false, true);

        // Ending the approval with REJECTED must set the item status to REJECTED.
        Assert.assertEquals(_nodeService.getProperty(ncrNodeRef, LyseDatalistModel.PROP_NCR_STATUS), LyseDatalistModel.NcrStatus.REJECTED.getValue());

        /* Attachment from review task modification should've been updated in the datalist */
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(ncrNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Exactly one attachment, the file added to the approval task, must now be linked from the
        // item.
        Assert.assertEquals(1L, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Contractor returns the NCR for another review
        _authenticationComponent.setCurrentUser(contractorUser);
        // A rejection hands a confirm-outcome task to the contractor as a pooled task.
        tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1L, tasks.size());
        WorkflowTask confirmOutcomeTask = tasks.get(0);
        Assert.assertEquals("lysewf:ncrConfirmOutcomeUserTask", confirmOutcomeTask.getName());
        taskProperties = confirmOutcomeTask.getProperties();

        // Attach a second time!
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // RETURN sends the NCR back for another approval round; the second file attached here
        // should raise the item's attachment count from one to two.
        taskProperties.put(LyseWorkflowModel.PROP_NCR_CONFIRM_USERTASK_OUTCOME, LyseWorkflowModel.NCRConfirmTaskOutcome.RETURN.getValue());
        workflowService.updateTask(confirmOutcomeTask.getId(), taskProperties, null, null);
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(confirmOutcomeTask.getId(), null);
                return null;
            }
        }, false, true);

        /* Attachments from confirm outcome modification should've been updated in the datalist */
        dlAttachments = lyseNodeUtils.getTargetNodes(ncrNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertEquals(2L, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        /* The new attachment is in a parent folder whose name is the same as the datalist it belongs to's id */
        Serializable datalistId = _nodeService.getProperty(ncrNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("NCR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // Accept again and this time we win!
        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getPooledTasks(companyUser);
        Assert.assertEquals(1L, tasks.size());
        WorkflowTask task3 = tasks.get(0);
        Assert.assertEquals("lysewf:ncrApprovalTask", task3.getName());
        // The transition helper acts as the given user, applies the outcome to the task and checks
        // the status property against the expected value; APPROVED_WITH_COMMENTS should leave only
        // a pooled confirm-outcome task, asserted just below.
        TransitionResult result = transition(
                companyUser,                                                        // User to transition as
                companyUser,                                                        // Assign task create to company user
                contractorUser,                                                     // Assign confirmOutcomeTask to contractor user
                ncrNodeRef,                                                         // Node to that should receive status
                LyseDatalistModel.PROP_NCR_STATUS,                                  // Status property to be checked
                task3.getId(),                                                      // Id of the taks being transitioned 
                LyseWorkflowModel.NCRApprovalTaskOutcome.APPROVED_WITH_COMMENTS.getValue(),   // Outcome to transition to
                LyseDatalistModel.NcrStatus.APPROVEDWITHCOMMENTS.getValue(),                  // Expected status
                null,                                                               // AssignTo poolTask
                null,                                                               // AssignTo companyTask
                contractorUser,                                                     // AssignTo contractorTask
                "lysewf:ncrConfirmOutcomeUserTask"                                   // Expected name of outcomeTask
        );

        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // The pooled task from the previous step is the contractor's confirm-outcome task, which
        // the next transition acts on.
        task3 = result.poolTask;

        // CLOSE keeps the status at APPROVEDWITHCOMMENTS and must produce no further task of any
        // kind.
        result = transition(
                contractorUser,                                                     // User to transition as
                companyUser,                                                        // Assign task create to company user
                contractorUser,                                                     // Assign confirmOutcomeTask to contractor user
                ncrNodeRef,                                                         // Node to that should receive status
                LyseDatalistModel.PROP_NCR_STATUS,                                  // Status property to be checked
                task3.getId(),                                                      // Id of the taks being transitioned 
                LyseWorkflowModel.NCRConfirmTaskOutcome.CLOSE.getValue(),           // Outcome to transition to
                LyseDatalistModel.NcrStatus.APPROVEDWITHCOMMENTS.getValue(),                // Expected status
                null,                                                               // AssignTo poolTask
                null,                                                               // AssignTo companyTask
                null,                                                               // AssignTo contractorTask
                null                                                                // Expected name of outcomeTask
        );

        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.poolTask);

        /* The process shouldn't be running anymore */
        assertProcessEnded(workflowInstanceId);

        // Once the process ends, the workflow id on the item must have been cleared.
        String workflowId = (String) _nodeService.getProperty(ncrNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNull(workflowId);
    }

    @Test
    public void testDeleteDatalistItem() throws JSONException {
        // startWorkflow here is the base-class variant returning a map whose "workflows" entry
        // holds a JSON array; exactly one entry is expected, carrying a "workflowId".
        _authenticationComponent.setCurrentUser(contractorUser);
        final NodeRef datalistItemNodeRef = createNcr();
        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));

        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());

        Assert.assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);

        /* Get the workflow */
        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);

        // While the workflow runs, deleting the item may be refused; if the refusal arrives as an
        // AlfrescoRuntimeException, its message must name the ongoing workflow.
        try {
            this._nodeService.deleteNode(datalistItemNodeRef);
        } catch (AlfrescoRuntimeException e) {

            Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        /* delete the workflow */
        workflowService.deleteWorkflow(workflowId);

        Assert.assertNull("Workflow still exists after deleting datalist item", workflowService.getWorkflowById(workflowId));

        // Try to delete again
        deleteNode(datalistItemNodeRef);
        Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
    }
}
