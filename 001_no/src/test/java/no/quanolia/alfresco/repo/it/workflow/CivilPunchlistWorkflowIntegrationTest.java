/*
 * Drives a civil punch-list review workflow end to end against a running repository, switching the
 * authenticated user between a contractor-side and a company-side account to act on pooled tasks.
 * Shared setup creates one private project site and both users once, then each test creates a
 * fresh punch-list item in that site's "Punch list" data list. One test walks the item through
 * action, return, verification and rectification until the process ends, checking that values
 * edited on tasks reach the item. The other checks deletion of an item that has a started
 * workflow.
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

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilPunchlistWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	/**
	 * Passed to deleteWorkflows before every test, so runs start without instances of this
	 * workflow left over from earlier tests.
	 */
	private static final String WORKFLOW_NAME = "activiti$lyseCivilPunchlistReviewWorkflow";
	private final static Logger logger = Logger.getLogger(CivilPunchlistWorkflowIntegrationTest.class);
	/**
	 * These fields are static because JUnit builds a new test instance per method, and the site
	 * and users made once must survive into later tests.
	 */
	private static SiteInfo site;
	private static String contractorCommUser;
	private static String companyCommUser;
	/**
	 * Both dates are fixed once at class load, ten and twenty days after it, so newDueDate is
	 * always the later of the two and the assertions can tell them apart.
	 */
	private static Date originalDueDate = DateUtils.addDays(new Date(), 10);
	private static Date newDueDate = DateUtils.addDays(new Date(), 20);
	private static NodeRef contractorCommUserNodeRef;
	private static NodeRef companyCommUserNodeRef;
	private final static InitClassHelper initClassHelper = new InitClassHelper(CivilPunchlistWorkflowIntegrationTest.class);

	/**
	 * Runs before each test, not once per class; the initClassHelper check limits site and user
	 * creation to the first call.
	 */
	@Before
	public void beforeClassSetup() {
		// Admin rights are needed to delete workflows, create the site and users, and change site
		// group membership.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		deleteWorkflows(WORKFLOW_NAME);
		if (!initClassHelper.isClassInitialzed()) {
			// The millisecond suffix keeps the site name, and below the user names, unique across
			// repeated runs against the same repository.
			site = createSite("civil-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(site);

			contractorCommUser = "contractorComm" + System.currentTimeMillis();
			contractorCommUserNodeRef = createUser(contractorCommUser);

			companyCommUser = "company" + System.currentTimeMillis();
			companyCommUserNodeRef = createUser(companyCommUser);

			// Adding each user to its site role group is what places the workflow's pooled tasks
			// in that user's queue.
			String sitecontractorCommGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
			_authorityService.addAuthority(sitecontractorCommGroupShortName, contractorCommUser);
			String sitecompanyCommGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
			_authorityService.addAuthority(sitecompanyCommGroupShortName, companyCommUser);

			// Marks setup as done so later tests reuse the same site and users.
			initClassHelper.disableNotNeededInBeforeClass();
		}

		// Each test then sets its own user rather than running as admin.
		_authenticationComponent.clearCurrentSecurityContext();
	}

	private NodeRef createPunchlist() {

		// Fails with a clear message instead of a null lookup if the site has no data list
		// container.
		if (!_siteService.hasContainer(site.getShortName(), "dataLists"))
			Assert.fail("Datalist container gone missing!");

		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		NodeRef punchList = projectService.getDataListByName(datalistContainer, "Punch list");

		final NodeRef punchlistNodeRef = createPunchlistItem(punchList);

		return punchlistNodeRef;

	}

	/**
	 * Builds the item in a new, writable transaction that commits before returning, so the
	 * workflow start in a later transaction can see it.
	 */
	private NodeRef createPunchlistItem(final NodeRef punchList) {
		final PropertyMap properties = new PropertyMap();
		NodeRef punchlistItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			public NodeRef execute() throws Throwable {
				// Items start in DRAFT with originalDueDate; the tests compare task properties
				// against these stored values.
				properties.put(LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION, "Punch smakar bra.");
				properties.put(LyseModel.PROP_CIVIL_PUNCH_CATEGORY, "Punch Category");
				properties.put(LyseModel.PROP_CIVIL_PUNCH_TYPE, "Cederlundhs");
				properties.put(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, originalDueDate);

				// A random GUID is used as the association name so repeated items in the same list
				// never share one.
				NodeRef punchlistItemNodeRef = _nodeService.createNode(punchList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST,
						properties).getChildRef();

				return punchlistItemNodeRef;
			}
		}, false, true);
		return punchlistItemNodeRef;
	}

	/**
	 * Starts the workflow in its own committed transaction and returns the instance id, which the
	 * test later matches against the item's workflow ID property.
	 */
	private String start(final NodeRef punchlistNodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(punchlistNodeRef);
			}
		}, false, true);
	}

	/**
	 * ---------------shortest way to close---------------<br>
	 * 1. create punchlist<br>
	 * 2. start wf<br>
	 * 3. action<br>
	 * 4. verify return<br>
	 * 5. action<br>
	 * 6. verify close<br>
	 * 7. ret close<br>
	 * 8. done.<br>
	 * 
	 */
	@Test
	public void testShortestWayToClose() throws Exception {
		// The company user creates the item and starts the workflow.
		_authenticationComponent.setCurrentUser(companyCommUser);
		NodeRef punchlistItemNodeRef = createPunchlist();

		String workflowInstanceId = start(punchlistItemNodeRef);

		/**
		 * forAction
		 */
		_authenticationComponent.setCurrentUser(contractorCommUser);
		// Starting the workflow is expected to record its instance id on the item.
		String workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		// get the forAction task
		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorCommUser);
		// Exactly one pooled task is expected, which depends on old instances having been deleted
		// in setup.
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forActionTask = tasks.get(0);
		Assert.assertEquals("lysewf:civilpunchlistForActionUserTask", forActionTask.getName());
		Assert.assertEquals(punchlistItemNodeRef, forActionTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		Map<QName, Serializable> taskProperties = forActionTask.getProperties();
		// Category, description, type and due date must be copied from the item onto the first
		// task.
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_CATEGORY), taskProperties.get(LyseModel.PROP_CIVIL_PUNCH_CATEGORY));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION), taskProperties.get(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_TYPE), taskProperties.get(LyseModel.PROP_CIVIL_PUNCH_TYPE));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE), taskProperties.get(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));

		/**
		 * add attachment
		 */
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// Changes the category on the task's property map before completing it; assertions after
		// the transition expect the item and the next task to show "new category".
		forActionTask.getProperties().put(LyseModel.PROP_CIVIL_PUNCH_CATEGORY, "new category");
		// Completing the action task with DONE passes control to the company side for
		// verification.
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.CivilPunchlistForActionUserTaskOutcome.DONE.getValue());

		/**
		 * company forVerification
		 */
		_authenticationComponent.setCurrentUser(companyCommUser);
		// get the forVerification task
		tasks = workflowService.getPooledTasks(companyCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forVerificationUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:civilpunchlistForVerificationUserTask", forVerificationUserTask.getName());
		// Confirms the category edit flowed back to the item and forward to the verification task.
		Assert.assertEquals("new category", _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_CATEGORY));
		Assert.assertEquals("new category", forVerificationUserTask.getProperties().get(LyseModel.PROP_CIVIL_PUNCH_CATEGORY));
		// check if datalist item has attachment
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(punchlistItemNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// The file attached to the task must now be the item's only attachment.
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		// check if attachment is moved correctly
		Serializable datalistId = _nodeService.getProperty(punchlistItemNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		// The attachment must have been moved into a folder named after the item's data list id,
		// which in turn sits in a folder named "Punch list".
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("Punch list", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// Sets a later due date on the verification task; RETURN then sends the item back to the
		// contractor for more action.
		forVerificationUserTask.getProperties().put(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, newDueDate);
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME, LyseWorkflowModel.CivilPunchlistForVerificationUserTaskOutcome.RETURN.getValue());

		/**
		 * forAction back to contractor side
		 */
		_authenticationComponent.setCurrentUser(contractorCommUser);
		tasks = workflowService.getPooledTasks(contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		forActionTask = tasks.get(0);
		Assert.assertEquals("lysewf:civilpunchlistForActionUserTask", forActionTask.getName());
		// The new due date must be written to the item and carried into the returned action task.
		Assert.assertEquals(newDueDate, _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));
		Assert.assertEquals(newDueDate, forActionTask.getProperties().get(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.CivilPunchlistForActionUserTaskOutcome.DONE.getValue());

		/**
		 * closed with comments
		 */
		_authenticationComponent.setCurrentUser(companyCommUser);
		tasks = workflowService.getPooledTasks(companyCommUser);
		Assert.assertEquals(1, tasks.size());
		forVerificationUserTask = tasks.get(0);
		// CLOSED_WITH_COMMENTS does not end the process; it opens a rectification task for the
		// contractor.
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME, LyseWorkflowModel.CivilPunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue());

		/**
		 * ret forRetification
		 */
		_authenticationComponent.setCurrentUser(contractorCommUser);
		tasks = workflowService.getPooledTasks(contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forRetificationTask = tasks.get(0);
		Assert.assertEquals("lysewf:civilpunchlistForRetificationUserTask", forRetificationTask.getName());
		Assert.assertEquals(newDueDate, forRetificationTask.getProperties().get(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));
		// CLOSED on the rectification task is the step that finishes the process.
		transitionWithOutcome(forRetificationTask, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME, LyseWorkflowModel.CivilPunchlistForRetificationUserTaskOutcome.CLOSED.getValue());

		assertProcessEnded(workflowInstanceId);
		workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// When the process ends, the workflow id is expected to be cleared from the item and its
		// review status set to CLOSED.
		Assert.assertNull(workflowId);
		Assert.assertEquals(LyseModel.PunchReviewStatus.CLOSED.getValue(), (String) _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS));
		_authenticationComponent.setCurrentUser(companyCommUser);
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(companyCommUser);
		NodeRef datalistItemNodeRef = createPunchlist();
		// Starts the workflow through startWorkflow, whose result holds a "workflows" JSON array
		// with one entry per started workflow; one is expected here.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);

		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);

		// While the workflow is running, a delete that throws must give the ongoing-workflow
		// message.
		try {
			deleteNode(datalistItemNodeRef);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// The test expects this second delete attempt to succeed and remove the item.
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
	}
}
