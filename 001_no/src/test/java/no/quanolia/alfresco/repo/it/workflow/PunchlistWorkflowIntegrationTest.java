/*
 * Integration tests that drive a punch list review workflow through its user tasks. They check
 * that metadata, attachments, the workflow id and the review status stay in step between the
 * workflow tasks and the punch list data list item. One-time setup creates a private project site
 * and two users, each in a different site role group. Each test then creates a fresh item in the
 * site's "Punch List" data list and starts the workflow on it. Tasks are found through the pooled
 * tasks of a named user, so the current user is switched to that user before each lookup and
 * transition.
 */
package no.quanolia.alfresco.repo.it.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.PunchReviewStatus;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.PunchlistForActionUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.PunchlistForRetificationUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The test runner executes these tests against the repository at the configured endpoint.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class PunchlistWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	/**
	 * Process definition key whose unfinished instances are deleted before every test, so the
	 * pooled-task counts in the tests see only the current workflow.
	 */
	private static final String WORKFLOW_NAME = "activiti$lysePunchlistReviewWorkflow";
	private static final Logger logger = Logger.getLogger(PunchlistWorkflowIntegrationTest.class);
	/**
	 * Site, users and node refs are static because JUnit creates a new instance for each test
	 * method, and the one-time setup must be reused by later tests.
	 */
	private static SiteInfo site;
	private static String contractorCommUser;
	private static String companyCommUser;
	/**
	 * Both dates are computed once, when the class loads; the new date is ten days after the
	 * original, so a due date change shows up in the assertions.
	 */
	static Date originalDueDate = DateUtils.addDays(new Date(), 10);
	static Date newDueDate = DateUtils.addDays(new Date(), 20);
	private static NodeRef contractorCommUserNodeRef;
	private static NodeRef companyCommUserNodeRef;
	/**
	 * Records, per test class, whether the one-time part of the setup has already run.
	 */
	private static InitClassHelper initClassHelper =new InitClassHelper(PunchlistWorkflowIntegrationTest.class);
    
	/**
	 * Runs before every test despite its name: workflow cleanup happens each time, but site and
	 * user creation only on the first call.
	 */
	@Before
	public void beforeClassSetup() {
		// Setup works as the admin user; the security context is cleared at the end so each test
		// must set its own user.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		//Delete old unfinished workflows
		deleteWorkflows(WORKFLOW_NAME);
		if (!initClassHelper.isClassInitialzed()) {
	
			// The timestamp suffix keeps the site name unique across runs; createPunchlist later
			// expects this site to have a dataLists container holding a "Punch List" data list.
			site = createSite("contractor-project", "firstSite" + System.currentTimeMillis(),
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(site);
	
			String siteContractorCommGroupShortName;
			// The user names carry timestamps too, and different prefixes keep the two names
			// distinct even if both fall in the same millisecond.
			contractorCommUser = "contractorComm" + System.currentTimeMillis();
			contractorCommUserNodeRef = createUser(contractorCommUser);
			companyCommUser = "company" + System.currentTimeMillis();
			companyCommUserNodeRef = createUser(companyCommUser);
	
			// Puts the contractor user in the site's SiteContractorComm group; the tests expect
			// the action and rectification tasks to reach this user through the pool.
			siteContractorCommGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
			_authorityService.addAuthority(siteContractorCommGroupShortName, contractorCommUser);
			// Puts the company user in the SiteCompanyComm group; the tests expect the
			// verification task to be pooled to this user.
			String sitecompanyCommGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
			_authorityService.addAuthority(sitecompanyCommGroupShortName, companyCommUser);
			// Marks setup as done, so later tests skip this block and reuse the same site and
			// users.
			initClassHelper.disableNotNeededInBeforeClass();
		}
		_authenticationComponent.clearCurrentSecurityContext();
	}
	
	/**
	 * Fails the test at once if the site lost its dataLists container, rather than failing on a
	 * null later; otherwise adds a new item to the data list named "Punch List".
	 */
	private NodeRef createPunchlist() {
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		NodeRef punchList = projectService.getDataListByName(datalistContainer, "Punch List");
		NodeRef punchlistNodeRef = createPunchlistItem(punchList);
		return punchlistNodeRef;
	}

	/**
	 * Creates the item in a new writable transaction (readOnly false, requiresNew true), so it is
	 * committed before the workflow starts. It starts in DRAFT status with originalDueDate, the
	 * values the later assertions compare against.
	 */
	private NodeRef createPunchlistItem(final NodeRef punchList) {
		final PropertyMap properties = new PropertyMap();
		NodeRef punchlistItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_PUNCH_REVIEW_STATUS, PunchReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_PUNCH_DESCRIPTION, "Punch smakar bra.");
				properties.put(LyseModel.PROP_PUNCH_CATEGORY, "Punch Category");
				properties.put(LyseModel.PROP_PUNCH_MC_PACKAGE, "MC package for punch");
				properties.put(LyseModel.PROP_PUNCH_TYPE, "Cederlundhs");
				properties.put(LyseModel.PROP_PUNCH_DUE_DATE, originalDueDate);
				// A random GUID as the child association name keeps repeated items in the same
				// list from clashing.
				NodeRef punchlistItemNodeRef = _nodeService.createNode(punchList, ContentModel.ASSOC_CONTAINS,
						QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_PUNCH_LIST, properties)
						.getChildRef();
				return punchlistItemNodeRef;
			}
		}, false, true);
		return punchlistItemNodeRef;
	}
	
	/**
	 * Starts the review workflow in its own committed transaction and returns the workflow
	 * instance id.
	 */
	private String start(final NodeRef punchlistNodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(punchlistNodeRef);
			}
		}, false, true);
	}

	/**
	 * Walks action, verification (return), action, verification (closed with comments) and
	 * rectification (closed) to the end of the process, checking property sync and attachment
	 * handling on the way.
	 */
	@Test
	public void testShortestWayToClose() throws Exception {
		_authenticationComponent.setCurrentUser(companyCommUser);
		NodeRef punchlistItemNodeRef = createPunchlist();
		String workflowInstanceId = start(punchlistItemNodeRef);

		//The workflow has just started so there is only one task, name: punchlistForActionUserTask
		_authenticationComponent.setCurrentUser(contractorCommUser);
		// Starting the workflow is expected to store the instance id on the item.
		String workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef,LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);
		// Exactly one pooled task is expected; this depends on the per-test cleanup of older
		// instances of this workflow.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forActionTask  = tasks.get(0);
		Assert.assertEquals("lysewf:punchlistForActionUserTask", forActionTask.getName());
		// The task is linked back to the item through the related data list item association.
		Assert.assertEquals(punchlistItemNodeRef, forActionTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		//Check that metadata for datalist item is on workflow
		Map<QName, Serializable> taskProperties = forActionTask.getProperties();
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_CATEGORY), taskProperties.get(LyseModel.PROP_PUNCH_CATEGORY));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_DESCRIPTION), taskProperties.get(LyseModel.PROP_PUNCH_DESCRIPTION));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_MC_PACKAGE), taskProperties.get(LyseModel.PROP_PUNCH_MC_PACKAGE));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_TYPE), taskProperties.get(LyseModel.PROP_PUNCH_TYPE));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_DUE_DATE), taskProperties.get(LyseModel.PROP_PUNCH_DUE_DATE));

		// Adds a file from the document library to the task's attachments; it is later expected to
		// appear on the item and in a new folder.
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		//Enter 'Done' and transition to forVerificationUserTask
		forActionTask.getProperties().put(LyseModel.PROP_PUNCH_CATEGORY, "new category");
		// Sets the action outcome to DONE and completes the task, which should create the
		// verification task.
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_PUNCHLIST_FOR_ACTION_TASK_OUTCOME, PunchlistForActionUserTaskOutcome.DONE.getValue());
		//forVerificationUserTask is assigned to companyCommUser
		_authenticationComponent.setCurrentUser(companyCommUser);
		tasks = workflowService.getPooledTasks(companyCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forVerificationUserTask  = tasks.get(0);
		Assert.assertEquals("lysewf:punchlistForVerificationUserTask", forVerificationUserTask.getName());
		//the category set in previous step has been synched on the datalistItem
		Assert.assertEquals("new category", _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_CATEGORY));
		//the category set in previous step has been synched to workflow also
		Assert.assertEquals("new category",forVerificationUserTask.getProperties().get(LyseModel.PROP_PUNCH_CATEGORY));
		//Check attachment present
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(punchlistItemNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		//Verify moved attachment
		Serializable datalistId = _nodeService.getProperty(punchlistItemNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		final NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		final NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("Punch list", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		//Update metadata and return to forActionTask
		forVerificationUserTask.getProperties().put(LyseModel.PROP_PUNCH_MC_PACKAGE, "new mc-package");
		forVerificationUserTask.getProperties().put(LyseModel.PROP_PUNCH_DUE_DATE, newDueDate);
		// RETURN sends the process back to the action task instead of ending it.
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME,PunchlistForVerificationUserTaskOutcome.RETURN.getValue());

		//forActionTask is assigned to contractorCommUser
		_authenticationComponent.setCurrentUser(contractorCommUser);
		tasks = workflowService.getPooledTasks(contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		forActionTask  = tasks.get(0);
		Assert.assertEquals("lysewf:punchlistForActionUserTask", forActionTask.getName());
		//the dueDate set in previous step has been synched on the datalistItem
		Assert.assertEquals(newDueDate, _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_DUE_DATE));
		//the dueDate set in previous step has been synched to workflow also
		Assert.assertEquals(newDueDate,forActionTask.getProperties().get(LyseModel.PROP_PUNCH_DUE_DATE));
		
		//Enter 'Done' and transition to forVerificationUserTask, again
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_PUNCHLIST_FOR_ACTION_TASK_OUTCOME, PunchlistForActionUserTaskOutcome.DONE.getValue());
		_authenticationComponent.setCurrentUser(companyCommUser);
		tasks = workflowService.getPooledTasks(companyCommUser);
		Assert.assertEquals(1, tasks.size());
		forVerificationUserTask  = tasks.get(0);
		//Enter 'closed with comments' and transition to forRetificationUserTask
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME,PunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue());

		//forRetificationUserTask is assigned to contractorCommUser
		_authenticationComponent.setCurrentUser(contractorCommUser);
		tasks = workflowService.getPooledTasks(contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forRetificationTask  = tasks.get(0);
		Assert.assertEquals("lysewf:punchlistForRetificationUserTask", forRetificationTask.getName());
		//the mc-package set earlier has been synched to datalistItem also
		Assert.assertEquals("new mc-package", _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_MC_PACKAGE));
		//Check metadata for retification task
		Assert.assertEquals("new mc-package", forRetificationTask.getProperties().get(LyseModel.PROP_PUNCH_MC_PACKAGE));
		Assert.assertEquals(newDueDate, forRetificationTask.getProperties().get(LyseModel.PROP_PUNCH_DUE_DATE));

		// The CLOSED outcome of the rectification task ends the process.
		transitionWithOutcome(forRetificationTask, LyseWorkflowModel.PROP_PUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME,PunchlistForRetificationUserTaskOutcome.CLOSED.getValue());
		
		//Finish workflow and set 'workflowId' to null - signifying that it is ok to delete the datalist item
		assertProcessEnded(workflowInstanceId);
		// Once the process has ended the item's workflow id must be null and its review status
		// CLOSED.
		workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
		Assert.assertEquals(PunchReviewStatus.CLOSED.getValue(), (String) _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS));
		//...and now we could remove the datalist item without triggering the "ongoing workflow" trap.
		_authenticationComponent.setCurrentUser(companyCommUser);
	}

	/**
	 * Starts the workflow through the JSON-returning helper, expects exactly one entry in its
	 * "workflows" array, then deletes the item.
	 */
	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(companyCommUser);
		NodeRef datalistItemNodeRef = createPunchlist();

		//Start the workflow for the datalist item
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);

		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);

		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);

		// A delete while the workflow runs is expected to throw with the "ongoing workflow(s)"
		// message, and the catch checks that message.
		try {
			deleteNode(datalistItemNodeRef);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// The second delete is expected to succeed and remove the node.
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
	}
}
