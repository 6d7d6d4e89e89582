/*
 * Integration test that runs the generic action review workflow against a remote repository, from
 * a datalist item through its for-action and for-closing user tasks. Each test runs after a setup
 * that creates three users and a project site with a generic action datalist, then puts the users
 * into the site's contractor-rep and company-rep role groups. Tests switch the current user
 * between company and contractor accounts to check task pooling, reassignment, status changes on
 * the item, attachment links, the blocked deletion of an item that has a running workflow, and the
 * final lock.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.AssociationRef;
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
 * Use this test for getting a rough overview of how the workflow runs.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(value = AlfrescoTestRunner.class)
public class GenericActionListWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest  {

	/**
	 * Workflow definition id in Alfresco's engine-prefix$definition-name form.
	 */
	final String WORKFLOW_NAME = "activiti$lyseGenericActionReviewWorkflow";

	private SiteInfo epcSite;

	private String contractorUser;
	private String contractorRepUser;
	private String companyUser;

	private NodeRef contractorRepUserNodeRef;
	private NodeRef contractorUserNodeRef;
	private NodeRef companyUserNodeRef;
	private NodeRef companyRepGroup;

	/**
	 * Runs before every test method, so each test gets fresh users and a fresh site; the
	 * millisecond suffixes keep names distinct across runs.
	 */
	@Before
	public void beforeClassSetup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		contractorUser = "contractor" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);

		contractorRepUser = "contractorEnvResp" + System.currentTimeMillis();
		companyUser = "company" + System.currentTimeMillis();
		contractorRepUserNodeRef = createUser(contractorRepUser);
		companyUserNodeRef = createUser(companyUser);

		// Runs in a new writable transaction, so the site and its datalist are committed before
		// the role-group lookups below use the site short name.
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() {
				epcSite = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.MODERATED,
						LyseProjectModel.TYPE_PROJECT, null);
				Assert.assertNotNull(epcSite);
				NodeRef datalistContainterNodeRef = _siteService.getContainer(epcSite.getShortName(), "dataLists");
				projectService.createDatalistAndCategoryAndLink(datalistContainterNodeRef, "Generic Actions", "Generic Actions", "TBD", "lysedl:genericActionList", epcSite, null);
				return null;
			}
		}, false, true);

		// contractorUser and contractorRepUser both join the SiteContractorRep group, and
		// companyUser joins SiteCompanyRep; the tests later rely on this split when they query
		// pooled and assigned tasks.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);

		String siteContractorRepGroup = _siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(siteContractorRepGroup, contractorRepUser);

		String siteCompanyGroupShortName = _siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteCompanyRep");
		_authorityService.addAuthority(siteCompanyGroupShortName, companyUser);

		// Leaves no user in the security context, so each test must set its own current user
		// first.
		_authenticationComponent.clearCurrentSecurityContext();
	}

	/**
	 * Creates one action item in its own committed transaction, failing the test if the site's
	 * dataLists container or the list named "Actions" cannot be found.
	 */
	private NodeRef createActionListItem() {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() {
				if (!_siteService.hasContainer(epcSite.getShortName(), "dataLists")) {
					Assert.fail("Datalist container gone missing!");
				}
				NodeRef datalistContainer = _siteService.getContainer(epcSite.getShortName(), "dataLists");

				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Actions");
				Assert.assertNotNull("Generic action list was not found", actionList);

				return createActionItem(actionList);
			}
		}, false, true);

	}

	/**
	 * Creates the item as a child of the given list with a random GUID QName, so repeated calls
	 * never collide. It starts in DRAFT review status and is linked to the SiteContractorRep group
	 * as the responsible group, which is what makes the first task pooled to contractor users.
	 */
	@SuppressWarnings("deprecation")
	private NodeRef createActionItem(NodeRef actionList) {
		PropertyMap properties = new PropertyMap();
		properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.DRAFT.getValue());
		properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first heading!");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
		// 21st oct, 2014
		properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, (new DateTime(2014, 10, 21, 11, 0, 0, 0)).toDate());

		NodeRef datalistItem = null;
		try {
			datalistItem = _nodeService.createNode(actionList,
					ContentModel.ASSOC_CONTAINS,
					QName.createQName(GUID.generate()),
					LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties).getChildRef();

			_nodeService.createAssociation(datalistItem, _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(
					epcSite.getShortName(), "SiteContractorRep")), LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);

			return datalistItem;
		} catch (Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	@Test
	public void testForAction() throws Exception {
		// The item is created and the workflow started as companyUser, who is a member of the
		// company-rep group.
		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef actionItemNodeRef = createActionListItem();

		// Links a document-library document to the item before the start, so the later count of
		// item attachments has a known value of one.
		NodeRef attachment = createDocument(_siteService.getContainer(epcSite.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment);
		_nodeService.createAssociation(actionItemNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

		// Start the workflow
		String workflowInstanceId = start(actionItemNodeRef);

		// Check workflow id, startTask
		String workflowId = (String) _nodeService.getProperty(actionItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// Starting the workflow must record the instance id on the item, and the start task must
		// point back to the item.
		Assert.assertNotNull(workflowId);
		Assert.assertEquals(workflowInstanceId, workflowId);

		WorkflowTask startTask = workflowService.getStartTask(workflowId);
		Assert.assertNotNull(startTask);

		// Making sure workflow and datalistitem node refs are linked
		Assert.assertEquals(actionItemNodeRef, startTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

		// The first task is pooled: contractorUser sees exactly one claimable for-action task, and
		// its properties must match the heading, due date and responsible user and group text
		// copied from the item.
		_authenticationComponent.setCurrentUser(contractorUser);
		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(1L, tasks.size());
		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:genericActionForActionUserTask", task.getName());
		Map<QName, Serializable> taskProperties = task.getProperties();
		Assert.assertEquals(_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_GENERIC_ACTION_HEADING), taskProperties
				.get(LyseModel.PROP_GENERIC_ACTION_HEADING));
		Assert.assertEquals(_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_GENERIC_ACTION_DUE_DATE), taskProperties
				.get(LyseModel.PROP_GENERIC_ACTION_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT), taskProperties
				.get(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT));
		Assert.assertEquals(_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT), taskProperties
				.get(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT));

		// Adds a new attachment to the task's own attachments association.
		attachment = attachFile(_siteService.getContainer(epcSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// The DONE outcome must move the item's review status from DRAFT to FOR_CLOSING and create
		// a for-closing task assigned to companyUser.
		transitionWithOutcome(task, LyseWorkflowModel.PROP_GENERIC_ACTION_FOR_ACTION_TASK_OUTCOME,
				LyseWorkflowModel.GenericActionForActionUserTaskOutcome.DONE.getValue());
		Assert.assertEquals(LyseModel.GenericActionReviewStatus.FOR_CLOSING.getValue(),
				_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS));
		_authenticationComponent.setCurrentUser(companyUser);
		tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);

		Assert.assertEquals(1L, tasks.size());
		task = tasks.get(0);
		Assert.assertEquals("lysewf:genericActionForClosingUserTask", task.getName());

		// The responsible group is cleared and contractorRepUser is set as the single responsible
		// user, so that the FOR_ACTION outcome sends the task to one named user instead of the
		// group pool.
		task.getProperties().put(LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, new ArrayList<NodeRef>());
		ArrayList<NodeRef> responsibleUserList = new ArrayList<NodeRef>();
		responsibleUserList.add(contractorRepUserNodeRef);
		task.getProperties().put(LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, responsibleUserList);

		transitionWithOutcome(task, LyseWorkflowModel.PROP_GENERIC_ACTION_FOR_CLOSING_TASK_OUTCOME,
				LyseWorkflowModel.GenericActionForClosingUserTaskOutcome.FOR_ACTION.getValue());
		Assert.assertEquals(LyseModel.GenericActionReviewStatus.ACTION.getValue(),
				_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS));

		// After the reassignment the group pool must be empty, so contractorUser gets no pooled
		// task even though they are still in the group.
		_authenticationComponent.setCurrentUser(contractorUser);
		tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(0L, tasks.size());

		_authenticationComponent.setCurrentUser(contractorRepUser);
		// The task is looked up by workflow id for contractorRepUser and copied into a list so
		// that it can be read by index.
		tasks = new ArrayList<WorkflowTask>(lyseWorkflowService.getAssignedTasks(workflowId, false));
		Assert.assertEquals(1L, tasks.size());
		task = tasks.get(0);
		Assert.assertEquals("lysewf:genericActionForActionUserTask", task.getName());

		// The item must still have exactly one attachment, the document linked before the start.
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(actionItemNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1L, dlAttachments.size());

		// Make sure that userNodeRef map to contractorRepUser
		List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(actionItemNodeRef,
				LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
		// The loop keeps the last target it sees, so with one responsible-user association
		// userNodeRef is that user's node, and it stays null if there is none.
		NodeRef userNodeRef = null;
		for (AssociationRef associationRef : targetAssocs) {
			userNodeRef = associationRef.getTargetRef();
		}
		Assert.assertNotNull(userNodeRef);
		Assert.assertEquals(contractorRepUser, (String) _nodeService.getProperty(userNodeRef, ContentModel.PROP_USERNAME));

		// Make sure the responsible group assoc is removed
		targetAssocs = _nodeService.getTargetAssocs(actionItemNodeRef,
				LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
		Assert.assertEquals(0L, targetAssocs.size());

		// A second DONE from the named user returns the item to FOR_CLOSING and hands it back to
		// companyUser.
		transitionWithOutcome(task, LyseWorkflowModel.PROP_GENERIC_ACTION_FOR_ACTION_TASK_OUTCOME,
				LyseWorkflowModel.GenericActionForActionUserTaskOutcome.DONE.getValue());
		Assert.assertEquals(LyseModel.GenericActionReviewStatus.FOR_CLOSING.getValue(),
				_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS));

		_authenticationComponent.setCurrentUser(companyUser);
		tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1L, tasks.size());
		task = tasks.get(0);
		String conclusion = "Great!";
		task.getProperties().put(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, conclusion);
		// Writes the conclusion into the task through the workflow service and carries on with the
		// returned task, so that the CLOSE transition can copy it to the item.
		task = workflowService.updateTask(task.getId(), task.getProperties(), null, null);
		transitionWithOutcome(task, LyseWorkflowModel.PROP_GENERIC_ACTION_FOR_CLOSING_TASK_OUTCOME,
				LyseWorkflowModel.GenericActionForClosingUserTaskOutcome.CLOSE.getValue());
		Assert.assertEquals(conclusion, _nodeService.getProperty(actionItemNodeRef,
				LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY));
		// Check workflow completed
		assertProcessEnded(workflowInstanceId);

		// Once the process has ended, the workflow id must be cleared from the item and the status
		// set to CLOSED.
		workflowId = (String) _nodeService.getProperty(actionItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

		Assert.assertNull(workflowId);
		Assert.assertEquals(LyseModel.GenericActionReviewStatus.CLOSED.getValue(),
				_nodeService.getProperty(actionItemNodeRef, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS));

		assertGenericActionStatus(actionItemNodeRef);

		// Testing that after going to a read only state, the lock has been put on the node
		Assert.assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(actionItemNodeRef));
	}

	/**
	 * Starts the workflow in a new writable transaction and returns the workflow instance id.
	 */
	private String start(final NodeRef nodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(nodeRef);
			}
		}, false, true);
	}

	/**
	 * Checks that an item with a running workflow cannot be deleted, and that the failure comes as
	 * an AlfrescoRuntimeException with a fixed message.
	 */
	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef actionItemNodeRef = createActionListItem();

		// Starts the workflow through the base test helper, whose result holds a "workflows" JSON
		// array that must have exactly one entry.
		Map<String, Object> jsonResult = startWorkflow(actionItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1L, jsonWorkflows.length());

		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");

		Assert.assertNotNull("Workflow ID is empty", workflowId);
		// Reaching Assert.fail means the delete went through, which the test treats as the error
		// case.
		try {
			_nodeService.deleteNode(actionItemNodeRef);
			Assert.fail("Datalist item was deleted while its workflow was still running");
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}
		// Switches to the system user only after the delete has been refused as expected.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
	}

	/**
	 * Checks that an item with one responsible user and no responsible group gets a task assigned
	 * directly to that user, not a pooled one.
	 */
	@Test
	public void noPoolForOnlyOneUser() throws Exception {
		_authenticationComponent.setCurrentUser(companyUser);
		final NodeRef actionItemNodeRef = createActionListItem();

		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				// The group association and the new user association are changed in one committed
				// transaction before the start, so the workflow reads the item with only
				// companyUser as responsible.
				_nodeService.removeAssociation(
						actionItemNodeRef, 
						_authorityService.getAuthorityNodeRef(
								_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep")
										),
										LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
				
				_nodeService.createAssociation(actionItemNodeRef, companyUserNodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
				
				return null;
			}
		}, false, true);

		Map<String, Object> jsonResult = startWorkflow(actionItemNodeRef);
		String workflowId = ((JSONObject) new JSONArray(jsonResult.get("workflows").toString()).get(0)).getString("workflowId");

		// The first task's owner must be companyUser; the test fails with an exception if the
		// workflow has no assigned task.
		Assert.assertEquals(companyUser, ((WorkflowTask) new ArrayList(lyseWorkflowService.getAssignedTasks(workflowId, false)).get(0)).getProperties().get(ContentModel.PROP_OWNER));
		// Cancels the workflow so the item is not left with a running workflow, which would block
		// its deletion as the test above shows.
		workflowService.cancelWorkflow(workflowId);
	}

	/**
	 * Only checks that a review status is present on the node, not which value it holds.
	 */
	private void assertGenericActionStatus(NodeRef nodeRef) {
		Assert.assertNotNull(_nodeService.getProperty(nodeRef, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS));
	}
}
