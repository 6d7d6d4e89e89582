/*
 * Integration test for the QA review workflow on a quality activity datalist item, run by the
 * Alfresco test runner against a remote repository. Setup runs as admin before each test: it
 * deletes running instances of the workflow definition and, only on the first run, creates a
 * private project site and two users placed in its contractor and company representative role
 * groups, keeping them in static fields for later tests. The main test starts the workflow as the
 * company representative and moves it through the pooled tasks of each user in turn. At each step
 * it checks that edits move between task and item, where attachments are filed, and the final
 * state. A second test tries to delete an item whose workflow is still running.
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
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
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
 * The runner executes these tests in the repository served at this endpoint, so a server must be
 * running there before the tests start.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class QAWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Workflow definition id used to purge earlier instances before each test, so pooled task
	 * counts begin at zero.
	 */
	private static final String WORKFLOW_NAME = "activiti$lyseQAReviewWorkflow";
	private static final Logger logger = Logger.getLogger(QAWorkflowIntegrationTest.class);
	/**
	 * Static because setup creates the site and users only once and later tests reuse them.
	 */
	static SiteInfo site;

	static String contractorRepUser;
	static String companyRepUser;

	/**
	 * Computed once when the class loads: 10 and 20 days from now. They must differ, because the
	 * test proves a due date change by comparing against newDueDate.
	 */
	static Date originalDueDate = DateUtils.addDays(new Date(), 10);
	static Date newDueDate = DateUtils.addDays(new Date(), 20);

	private static NodeRef contractorRepUserNodeRef;
	private static NodeRef companyRepUserNodeRef;
	private static NodeRef contractorRepGroupNodeRef;
	/**
	 * Records whether the one-time site and user creation has already run for this class.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(QAWorkflowIntegrationTest.class);

	/**
	 * Runs before every test, and only the first run creates fixtures. Each run ends with an empty
	 * security context, so every test must set its own user.
	 */
	@Before
	public void beforeClassSetup() {

		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		deleteWorkflows(WORKFLOW_NAME);

		if (!initClassHelper.isClassInitialzed()) {

			// The millisecond suffix keeps site and user names unique across repeated runs against
			// the same repository.
			site = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
					LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(site);

			contractorRepUser = "contractorRep" + System.currentTimeMillis();
			contractorRepUserNodeRef = createUser(contractorRepUser);

			companyRepUser = "companyRep" + System.currentTimeMillis();
			companyRepUserNodeRef = createUser(companyRepUser);

			// create entreprenorrepresentant
			String sitecontractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(),
					"SiteContractorRep");
			// Membership in the site's contractor role group is what lets this user claim the
			// pooled tasks assigned to that group.
			_authorityService.addAuthority(sitecontractorRepGroupShortName, contractorRepUser);
			// Kept so that new QA items can name this group as responsible, which sends the first
			// workflow task to its pool.
			contractorRepGroupNodeRef = _authorityService.getAuthorityNodeRef(sitecontractorRepGroupShortName);

			// create bedriftsrepresentant
			String sitecompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
			_authorityService.addAuthority(sitecompanyRepGroupShortName, companyRepUser);

			// Marks the class as initialised, so later before-test runs skip fixture creation.
			initClassHelper.disableNotNeededInBeforeClass();
		}

		_authenticationComponent.clearCurrentSecurityContext();
	}

	/**
	 * Looks up the existing "Quality Activities" list in the site's dataLists container, fails at
	 * once if the container is absent, and returns one new item created in it.
	 */
	private NodeRef createQAList() {
		// Get the qa list
		if (!_siteService.hasContainer(site.getShortName(), "dataLists"))
			Assert.fail("Datalist container gone missing!");
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");

		NodeRef qaList = projectService.getDataListByName(datalistContainer, "Quality Activities");

		NodeRef qaNodeRef = createQAListItem(qaList);

		return qaNodeRef;
	}

	/**
	 * Creates the item in a new read-write transaction, so it is committed before the workflow
	 * starts. The item starts in DRAFT status with originalDueDate and has the contractor group as
	 * responsible.
	 */
	private NodeRef createQAListItem(final NodeRef qaList) {
		final PropertyMap properties = new PropertyMap();
		NodeRef qaListItemNodeRef = (NodeRef) transactionHelper
				.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
					public NodeRef execute() throws Throwable {
						properties.put(LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.DRAFT.getValue());
						properties.put(LyseModel.PROP_QA_DESCRIPTION, "QA Description.");
						properties.put(LyseModel.PROP_QA_ACTIVITY_TYPE, "Audit");
						properties.put(LyseModel.PROP_QA_HEADING, "QA Heading");
						properties.put(LyseModel.PROP_QA_DURATION, "4");
						properties.put(LyseModel.PROP_QA_DUE_DATE, originalDueDate);
						properties.put(LyseModel.PROP_QA_AGREED_DATE, new Date());

						// A fresh GUID as the association name keeps repeated calls from colliding
						// under the same list.
						NodeRef qaListItemNodeRef = _nodeService.createNode(qaList, ContentModel.ASSOC_CONTAINS,
								QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_QA_LIST, properties)
								.getChildRef();

						_nodeService.createAssociation(qaListItemNodeRef, contractorRepGroupNodeRef,
								LyseDatalistModel.ASSOC_QA_RESPONSIBLE);

						return qaListItemNodeRef;
					}
				}, false, true);

		return qaListItemNodeRef;
	}

	/**
	 * Starts the workflow in its own committed transaction and returns the instance id that the
	 * service reports.
	 */
	private String start(final NodeRef qaListNodeRef) {
		return (String) transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(qaListNodeRef);
			}
		}, false, true);
	}

	@Test
	public void testQualityActivityWorkflow() throws Exception {
		// The company representative creates the item and starts the workflow, then the test
		// switches to the contractor to act on the first task.
		_authenticationComponent.setCurrentUser(companyRepUser);
		
		NodeRef qaListItemNodeRef = createQAList();
		String workflowInstanceId = start(qaListItemNodeRef);
		_authenticationComponent.setCurrentUser(contractorRepUser);
		// Starting the workflow is expected to store the instance id on the item itself.
		String workflowId = (String) _nodeService.getProperty(qaListItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		// Verify the task for entreprenorrepresentant exists.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
		// Exactly one pooled task is expected, because the item's responsible party is the
		// contractor group.
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forActionTask = tasks.get(0);
		Assert.assertEquals("lysewf:qaListForActionUserTask", forActionTask.getName());
		Assert.assertEquals(qaListItemNodeRef,
				forActionTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

		// The task is expected to carry copies of the item's description, heading, duration and
		// due date.
		Map<QName, Serializable> taskProperties = forActionTask.getProperties();

		Assert.assertEquals(_nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_DESCRIPTION),
				taskProperties.get(LyseModel.PROP_QA_DESCRIPTION));
		Assert.assertEquals(_nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_HEADING),
				taskProperties.get(LyseModel.PROP_QA_HEADING));
		Assert.assertEquals(_nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_DURATION),
				taskProperties.get(LyseModel.PROP_QA_DURATION));
		Assert.assertEquals(_nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_DUE_DATE),
				taskProperties.get(LyseModel.PROP_QA_DUE_DATE));

		// Adds a document from the site's document library to the task's attachments association.
		// It is checked on the item after the transition.
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// Change the Activity Description
		forActionTask.getProperties().put(LyseModel.PROP_QA_DESCRIPTION, "new qa description");

		// Send the task to the next step
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_QALIST_FOR_ACTION_TASK_OUTCOME,
				LyseWorkflowModel.QAListForActionUserTaskOutcome.DONE.getValue());

		// Assert the verification task for bedriftsrepresentant exists
		_authenticationComponent.setCurrentUser(companyRepUser);
		tasks = workflowService.getPooledTasks(companyRepUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forVerificationUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:qaListForVerificationUserTask", forVerificationUserTask.getName());

		// Assert that the Description was changed to the new value
		Assert.assertEquals("new qa description",
				_nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_DESCRIPTION));
		Assert.assertEquals("new qa description",
				forVerificationUserTask.getProperties().get(LyseModel.PROP_QA_DESCRIPTION));

		// Verify that the attached document by entreprenorrepresentant exists
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(qaListItemNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		Serializable datalistId = _nodeService.getProperty(qaListItemNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		// After the transition the attachment is expected inside a folder named after the item's
		// datalist id, whose parent folder is named "QA list".
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("QA list", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// Change Activity heading and due date
		forVerificationUserTask.getProperties().put(LyseModel.PROP_QA_HEADING, "new qa heading");
		forVerificationUserTask.getProperties().put(LyseModel.PROP_QA_DUE_DATE, newDueDate);

		// Send the task back
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_QALIST_FOR_VERIFICATION_TASK_OUTCOME,
				LyseWorkflowModel.QAListForVerificationUserTaskOutcome.RETURN.getValue());

		// Assert the task back to entreprenorrepresentant exists
		_authenticationComponent.setCurrentUser(contractorRepUser);
		tasks = workflowService.getPooledTasks(contractorRepUser);
		Assert.assertEquals(1, tasks.size());
		forActionTask = tasks.get(0);
		Assert.assertEquals("lysewf:qaListForActionUserTask", forActionTask.getName());

		// Assert due date was changed
		Assert.assertEquals(newDueDate, _nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_DUE_DATE));
		Assert.assertEquals(newDueDate, forActionTask.getProperties().get(LyseModel.PROP_QA_DUE_DATE));

		// Send the task to next step
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_QALIST_FOR_ACTION_TASK_OUTCOME,
				LyseWorkflowModel.QAListForActionUserTaskOutcome.DONE.getValue());

		// Assert the task exists for bedriftsrepresentant
		_authenticationComponent.setCurrentUser(companyRepUser);
		tasks = workflowService.getPooledTasks(companyRepUser);
		Assert.assertEquals(1, tasks.size());
		forVerificationUserTask = tasks.get(0);

		// Finish the task for bedriftsrepresentant
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_QALIST_FOR_VERIFICATION_TASK_OUTCOME,
				LyseWorkflowModel.QAListForVerificationUserTaskOutcome.CLOSE.getValue());

		// Assert the process has ended
		assertProcessEnded(workflowInstanceId);

		// Assert that the workflow is removed from the qaListItem
		workflowId = (String) _nodeService.getProperty(qaListItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// Ending the workflow is expected to clear the stored instance id and mark the review
		// status COMPLETED.
		Assert.assertNull(workflowId);

		// Assert that the qa review status is completed
		Assert.assertEquals(LyseModel.QAReviewStatus.COMPLETED.getValue(),
				(String) _nodeService.getProperty(qaListItemNodeRef, LyseModel.PROP_QA_REVIEW_STATUS));
		
		_authenticationComponent.setCurrentUser(companyRepUser);
	}

	/**
	 * A null active flag removes the filter on task state, so any task still recorded for the
	 * instance, in either state, fails the check.
	 */
	@Override
	protected void assertProcessEnded(String workflowInstanceId) {
		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
		taskQuery.setActive(null);
		taskQuery.setProcessId(workflowInstanceId);
		List<WorkflowTask> allTasks = workflowService.queryTasks(taskQuery);
		Assert.assertNotNull(allTasks);
		Assert.assertEquals(0, allTasks.size());
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(companyRepUser);
		
		NodeRef datalistItemNodeRef = createQAList();
		// The start result is expected to hold a "workflows" array with exactly one entry that
		// carries the workflowId.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);

		// While the workflow runs, a delete may be rejected. If it is, the message must name
		// ongoing workflows, and the test then goes on.
		try {
			deleteNode(datalistItemNodeRef);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains(
					"Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// The second delete is expected to remove the node, and the test fails if it throws or
		// leaves the node in place.
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
	}
}
