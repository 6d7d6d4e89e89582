/*
 * Integration tests that run against a live Alfresco repository and drive the SJA data-list
 * workflow from start to finish. A one-time setup creates a moderated project site and two users
 * placed in site role groups, then keeps them in static fields that both tests share. Each test
 * runs as the company user and creates an SJA item in the site's "SJA" data list through
 * createSJAListItem, then starts a workflow on it. One test checks the task contents, the DONE
 * outcome and the item's final state; the other checks deleting the item while its workflow is
 * running.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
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
 * The runner executes the tests inside the running repository reached through the remote endpoint,
 * so the site, users and nodes they create persist there.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(value = AlfrescoTestRunner.class)
public class SJAWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest{

	/**
	 * These fields are static because JUnit makes a new instance for each test method, while the
	 * guarded setup fills them only on the first call.
	 */
	private static SiteInfo hseSite;
	private static String contractorUser;
	private static String companyUser;
	private static NodeRef companyUserNodeRef;
	private static NodeRef companyRepGroup;
	private static NodeRef contractorUserNodeRef;

	/**
	 * The helper is keyed by this class and records whether the shared setup has already run.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(SJAWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {
		// This is a @Before method, so it runs before every test; the guard limits the site and
		// user creation to one run.
		if ( !initClassHelper.isClassInitialzed() ) {
			// Creating sites and users and changing group membership is done as the admin user.
			_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
			// The millisecond suffix keeps the site short name unique across repeated runs against
			// the same repository.
			hseSite = createSite("hse-site", "firstSite"+System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(hseSite);

			// The "contractor" and "company" prefixes keep the two user names distinct even if
			// both calls read the same millisecond.
			contractorUser = "contractor" + System.currentTimeMillis();
			contractorUserNodeRef = createUser(contractorUser);
			companyUser = "company" + System.currentTimeMillis();
			companyUserNodeRef = createUser(companyUser);

			// getSiteRoleGroup turns the site and the role name into the group authority name, and
			// the contractor user is then added to that group.
			String siteHseContractorRepGroupShortName = _siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep");
			_authorityService.addAuthority(siteHseContractorRepGroupShortName, contractorUser);

			String siteCompanyGroupShortName = _siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteCompanyRep");
			_authorityService.addAuthority(siteCompanyGroupShortName, companyUser);
			// The group's node is kept because createSJAListItem links each new item to it.
			companyRepGroup = _authorityService.getAuthorityNodeRef(siteCompanyGroupShortName);

			initClassHelper.disableNotNeededInBeforeClass();
			// The context is cleared so that each test sets its own current user.
			_authenticationComponent.clearCurrentSecurityContext();
		}
	}

	/**
	 * Builds a DRAFT SJA item under sjaList with a fixed heading, description and due date, and
	 * links it to the company group, the company user (responsible) and the contractor user
	 * (executor).
	 */
	private NodeRef createSJAListItem(final NodeRef sjaList) {
		// The map is created outside the callback, so a retried callback puts the same keys again
		// and overwrites them rather than adding to them.
		final PropertyMap properties = new PropertyMap();

		// The arguments false and true request a read-write transaction that is new, so the item
		// is committed before the workflow is started on it.
		NodeRef sjaListItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_HSE_SJA_STATUS, LyseModel.SJAStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_HSE_HEADING, "SJA Heading");
				properties.put(LyseModel.PROP_HSE_DESCRIPTION, "SJA Description.");
				properties.put(LyseModel.PROP_HSE_DUE_DATE, new DateTime(2016,10,21,11,0,0,0).toDate());
				// A GUID-based association name keeps sibling items from colliding.
				NodeRef sjaListItemNodeRef = _nodeService.createNode(sjaList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_HSE_SJA_LIST, properties).getChildRef();
				_nodeService.createAssociation(sjaListItemNodeRef, companyRepGroup,LyseModel.ASSOC_SJA_CONTRACTOR);
				_nodeService.createAssociation(sjaListItemNodeRef, companyUserNodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER );
				_nodeService.createAssociation(sjaListItemNodeRef, contractorUserNodeRef, LyseModel.ASSOC_SJA_EXECUTED_BY );
				return sjaListItemNodeRef;
			}
		}, false, true);
		return sjaListItemNodeRef;
	}

	/**
	 * Starts the item's workflow in its own new transaction and returns the id given by the
	 * workflow service.
	 */
	private String start(final NodeRef sjaListItemNodeRef) {
		String workflowId = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {

			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(sjaListItemNodeRef);
			}
		}, false, true);
		return workflowId;
	}

	@Test
	public void testSJAWorkflow() throws Exception {
		// The first task is expected to go to this user, who is linked as the item's responsible
		// user.
		_authenticationComponent.setCurrentUser(companyUser);
		if ( !_siteService.hasContainer(hseSite.getShortName(), "dataLists")){
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
		NodeRef sjaList = projectService.getDataListByName(datalistContainer, "SJA");
		NodeRef sjaListItemNodeRef = createSJAListItem(sjaList);

		// One attachment is linked before the start, which is why two attachments are expected
		// after the task adds another.
		NodeRef attachment = createDocument(_siteService.getContainer(hseSite.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment);
		_nodeService.createAssociation(sjaListItemNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

		String workflowId = start(sjaListItemNodeRef);
		Assert.assertNotNull(workflowId);
		// Starting the workflow is expected to record its id on the item.
		Assert.assertEquals(workflowId, _nodeService.getProperty(sjaListItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID));

		List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		// The user must have exactly one in-progress task, and that task is the for-action task.
		Assert.assertEquals(1l, tasks.size());

		WorkflowTask forActionTask = tasks.get(0);
		Assert.assertEquals("lysewf:sjaForActionUserTask", forActionTask.getName());
		// Starting the workflow moves the status from DRAFT to FOR_ACTION.
		Assert.assertEquals(LyseModel.SJAStatus.FOR_ACTION.getValue(), (String) _nodeService.getProperty(sjaListItemNodeRef, LyseModel.PROP_HSE_SJA_STATUS));
		assertHseStatus(sjaListItemNodeRef);
		Assert.assertEquals(sjaListItemNodeRef, forActionTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

		Map<QName, Serializable> taskProperties = forActionTask.getProperties();
		Assert.assertEquals(_nodeService.getProperty(sjaListItemNodeRef, LyseModel.PROP_HSE_HEADING), taskProperties.get(LyseModel.PROP_HSE_HEADING));
		Assert.assertEquals(_nodeService.getProperty(sjaListItemNodeRef, LyseModel.PROP_HSE_DESCRIPTION), taskProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
		Assert.assertEquals(_nodeService.getProperty(sjaListItemNodeRef, LyseModel.PROP_HSE_DUE_DATE), taskProperties.get(LyseModel.PROP_HSE_DUE_DATE));
		// The due date must reach the task unchanged, matching the value set in createSJAListItem.
		Assert.assertEquals(new DateTime(2016, 10, 21, 11, 0, 0, 0).toDate(), taskProperties.get(LyseModel.PROP_HSE_DUE_DATE));


		Map<QName, List<NodeRef>> addedAssociations = new HashMap<>();
		addedAssociations.put(WorkflowModel.ASSOC_ASSIGNEE, Collections.singletonList(companyUserNodeRef));

		// attachFile adds a new document to the task's attachment association; completing the task
		// is expected to copy it to the item.
		NodeRef attachment1 = attachFile(_siteService.getContainer(hseSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// End the workflow with the done outcome
		forActionTask.getProperties().put(LyseModel.PROP_HSE_DESCRIPTION, "new sja description");
		// Before the transition, the edited description is put into the task properties;
		// completion is expected to write it back to the item.
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_SJA_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.SjaForActionUserTaskOutcome.DONE.getValue());

		//Check if sja has new description
		Assert.assertEquals("new sja description", (String) _nodeService.getProperty(sjaListItemNodeRef, LyseModel.PROP_HSE_DESCRIPTION));
		//Assert number of attachments after adding one in the task


		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(sjaListItemNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Two is the attachment linked before the start plus the one added in the task.
		Assert.assertEquals(2l, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment1));

		Assert.assertEquals(LyseModel.SJAStatus.DONE.getValue(), (String) _nodeService.getProperty(sjaListItemNodeRef, LyseModel.PROP_HSE_SJA_STATUS));
		// The DONE outcome sets the item's status to DONE and ends the process instance.
		assertProcessEnded(workflowId);

		workflowId = (String)_nodeService.getProperty(sjaListItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// Once the process has ended, the item no longer holds a workflow id.
		Assert.assertNull(workflowId);

		_authenticationComponent.setCurrentUser(companyUser);
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException{

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
		NodeRef sjaList = projectService.getDataListByName(datalistContainer, "SJA");
		NodeRef datalistItemNodeRef = createSJAListItem(sjaList);

		// This start goes through a helper whose result carries a "workflows" entry, which is read
		// here as a JSON array.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1l, jsonWorkflows.length());

		JSONObject jsonWorkflow = (JSONObject)jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);

		// Deleting while the workflow runs is expected to fail; the catch only checks the message,
		// so if no exception is thrown the test continues.
		try{
			_nodeService.deleteNode(datalistItemNodeRef);
		} catch(AlfrescoRuntimeException e){
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// The workflow is removed directly, after which getWorkflowById must return null.
		workflowService.deleteWorkflow(workflowId);
		Assert.assertNull("Workflow still exists after deleting datalist item", workflowService.getWorkflowById(workflowId));
	}

	/**
	 * This only checks that the HSE status is present, not its value.
	 */
	private void assertHseStatus(NodeRef nodeRef) {
		Assert.assertNotNull(_nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_STATUS));
	}

}
