/*
 * Integration tests drive the issue punch list review workflow end to end against a live
 * repository. A per-test setup runs as admin and clears workflows of this definition. Once per
 * class, it also builds a private project site, an issue punch list datalist and two users placed
 * in the contractor and company site role groups, all kept in static fields. Each test then
 * creates a fresh punch list item in its own transaction and starts the workflow on it. It then
 * switches the current user between the two to claim pooled tasks and complete them with chosen
 * outcomes. One test walks every task through to a closed item; the other checks that an item
 * cannot be deleted while its workflow runs.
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

@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class IssuepunchlistWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Definition name passed to deleteWorkflows before every test, so tasks left from earlier runs
	 * do not add to the pooled-task counts asserted below.
	 */
	private final static String WORKFLOW_NAME = "activiti$lyseIssuepunchlistReviewWorkflow";

	private final static Logger logger = Logger.getLogger(IssuepunchlistWorkflowIntegrationTest.class);

	/**
	 * Static so that the site, list and users built in the guarded setup block survive into later
	 * test methods, which JUnit 4 runs on new instances of the class.
	 */
	private static SiteInfo site;
	private static NodeRef datalistContainer;
	private static NodeRef punchList;
	private static String contractorCommUser;
	private static String companyCommUser;
	/**
	 * Both dates are fixed once at class load: for example, with the class loaded at noon on some
	 * day, originalDueDate is noon ten days later and newDueDate noon twenty days later, so the
	 * assertions can tell which one reached the item.
	 */
	private static Date originalDueDate = DateUtils.addDays(new Date(), 10);
	private static Date newDueDate = DateUtils.addDays(new Date(), 20);

	private static NodeRef contractorCommUserNodeRef;
	private static NodeRef companyCommUserNodeRef;

	/**
	 * Keyed to this class; its flag decides whether the one-time setup block below still has to
	 * run.
	 */
	private final static InitClassHelper initClassHelper = new InitClassHelper(IssuepunchlistWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {

		// Admin rights are needed both to clear old workflows and to create the site, users and
		// group memberships.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		deleteWorkflows(IssuepunchlistWorkflowIntegrationTest.WORKFLOW_NAME);

		if (!initClassHelper.isClassInitialzed()) {

			// The millisecond suffix gives each run a new site short name, so leftovers from an
			// earlier run on the same server do not clash; the user names below use the same
			// suffix.
			site = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(site);
			datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");

			// The returned node is the datalist itself; every item in both tests is created under
			// it.
			punchList = projectService.createDatalistAndCategoryAndLink(datalistContainer, "Issue punch list", "Issue punch list", "Das description wat wat", "lysedl:issuePunchList", site, "");

			contractorCommUser = "contractorComm" + System.currentTimeMillis();
			contractorCommUserNodeRef = createUser(contractorCommUser);

			companyCommUser = "company" + System.currentTimeMillis();
			companyCommUserNodeRef = createUser(companyCommUser);

			// Membership in these site role groups is what the tests rely on to receive pooled
			// tasks: the contractor user is expected to get the for-action and retification tasks,
			// the company user the verification tasks.
			String sitecontractorCommGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
			_authorityService.addAuthority(sitecontractorCommGroupShortName, contractorCommUser);

			String sitecompanyCommGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
			_authorityService.addAuthority(sitecompanyCommGroupShortName, companyCommUser);

			initClassHelper.disableNotNeededInBeforeClass();

		}
		// Leaves no user set, so each test must choose its acting user before touching the
		// repository.
		_authenticationComponent.clearCurrentSecurityContext();
	}

	private NodeRef createPunchlist() {

		// Fails fast with a clear message if the datalist container is missing.
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		NodeRef punchlistNodeRef = createPunchlistItem(punchList);
		return punchlistNodeRef;
	}

	private NodeRef createPunchlistItem(final NodeRef punchList) {
		final PropertyMap properties = new PropertyMap();

		// The callback runs with readOnly false and requiresNew true, so the item is committed in
		// its own transaction before the workflow is started on it.
		NodeRef punchlistItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {

				properties.put(LyseModel.PROP_ISSUEPUNCH_TITLE, "Punch");
				// Items start as DRAFT; the full-path test expects CLOSED once the workflow ends.
				properties.put(LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, LyseModel.IssuePunchReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION, "Punch smakar bra.");
				properties.put(LyseModel.PROP_ISSUEPUNCH_CATEGORY, "Punch Category");
				properties.put(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE, "MC package for punch");
				properties.put(LyseModel.PROP_ISSUEPUNCH_TYPE, "Cederlundhs");
				properties.put(LyseModel.PROP_ISSUEPUNCH_REF, "mupp");
				properties.put(LyseModel.PROP_ISSUEPUNCH_PRIORITY, "1");
				properties.put(LyseModel.PROP_ISSUEPUNCH_DUE_DATE, IssuepunchlistWorkflowIntegrationTest.originalDueDate);
				// A random GUID as the child association name keeps names unique when many items
				// share one list.
				NodeRef punchlistItemNodeRef = _nodeService.createNode(punchList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST, properties).getChildRef();
				return punchlistItemNodeRef;
			}
		}, false, true);

		return punchlistItemNodeRef;
	}

	private String start(final NodeRef punchlistNodeRef) {

		// Also wrapped in a new committed transaction; the returned string is the workflow
		// instance id, compared later with the id stored on the item.
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(punchlistNodeRef);
			}
		}, false, true);
	}

	@Test
	public void testShortestWayToClose() throws Exception {

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
		NodeRef punchlistItemNodeRef = createPunchlist();
		String workflowInstanceId = start(punchlistItemNodeRef);

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.contractorCommUser);
		// Starting the workflow is expected to record its instance id on the item; the same
		// property must be null again once the process ends.
		String workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		// Exactly one pooled task is expected because this test started the only live instance,
		// after @Before called deleteWorkflows for this definition.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(IssuepunchlistWorkflowIntegrationTest.contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forActionTask = tasks.get(0);

		Assert.assertEquals("lysewf:issuepunchlistForActionUserTask", forActionTask.getName());
		Assert.assertEquals(punchlistItemNodeRef, forActionTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

		// Each punch-list property on the item must be mirrored onto the task, so the assignee
		// sees the item's data on the task.
		Map<QName, Serializable> taskProperties = forActionTask.getProperties();
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_CATEGORY), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_CATEGORY));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_DESCRIPTION), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_TYPE), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_TYPE));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_DUE_DATE), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_PRIORITY), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_PRIORITY));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_REF), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_REF));
		Assert.assertEquals(_nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_TITLE), taskProperties.get(LyseModel.PROP_ISSUEPUNCH_TITLE));

		// After the for-action task completes, the test expects this attachment to be linked to
		// the item and to sit in a folder named after the item's datalist id, itself inside a
		// folder named after the list title.
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.IssuepunchlistForActionUserTaskOutcome.DONE.getValue());

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
		tasks = workflowService.getPooledTasks(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forVerificationUserTask = tasks.get(0);

		Assert.assertEquals("lysewf:issuepunchlistForVerificationUserTask", forVerificationUserTask.getName());
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(punchlistItemNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		Serializable datalistId = _nodeService.getProperty(punchlistItemNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();

		Assert.assertEquals("Issue punch list", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// Changing the due date on the verification task before returning it is expected to update
		// both the item and the next for-action task to newDueDate.
		forVerificationUserTask.getProperties().put(LyseModel.PROP_ISSUEPUNCH_DUE_DATE, IssuepunchlistWorkflowIntegrationTest.newDueDate);
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME, LyseWorkflowModel.IssuepunchlistForVerificationUserTaskOutcome.RETURN.getValue());

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.contractorCommUser);
		tasks = workflowService.getPooledTasks(IssuepunchlistWorkflowIntegrationTest.contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		forActionTask = tasks.get(0);
		Assert.assertEquals("lysewf:issuepunchlistForActionUserTask", forActionTask.getName());

		Assert.assertEquals(IssuepunchlistWorkflowIntegrationTest.newDueDate, _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_DUE_DATE));
		Assert.assertEquals(IssuepunchlistWorkflowIntegrationTest.newDueDate, forActionTask.getProperties().get(LyseModel.PROP_ISSUEPUNCH_DUE_DATE));

		// This uses the for-action outcome property with the for-action DONE value; the test
		// expects it to bring a verification task back to the company user.
		transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.IssuepunchlistForActionUserTaskOutcome.DONE.getValue());

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
		tasks = workflowService.getPooledTasks(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
		Assert.assertEquals(1, tasks.size());
		forVerificationUserTask = tasks.get(0);

		// Closing with comments does not end the process; it is expected to hand a retification
		// task back to the contractor user, still carrying newDueDate.
		transitionWithOutcome(forVerificationUserTask, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME, LyseWorkflowModel.IssuepunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue());

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.contractorCommUser);
		tasks = workflowService.getPooledTasks(IssuepunchlistWorkflowIntegrationTest.contractorCommUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forRetificationTask = tasks.get(0);

		Assert.assertEquals("lysewf:issuepunchlistForRetificationUserTask", forRetificationTask.getName());
		Assert.assertEquals(IssuepunchlistWorkflowIntegrationTest.newDueDate, forRetificationTask.getProperties().get(LyseModel.PROP_ISSUEPUNCH_DUE_DATE));

		transitionWithOutcome(forRetificationTask, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME, LyseWorkflowModel.IssuepunchlistForRetificationUserTaskOutcome.CLOSED.getValue());

		// The path traced here is for-action DONE, verification RETURN, for-action DONE,
		// verification CLOSED_WITH_COMMENTS, retification CLOSED, after which no instance may
		// remain.
		assertProcessEnded(workflowInstanceId);

		workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
		Assert.assertEquals(LyseModel.IssuePunchReviewStatus.CLOSED.getValue(), (String) _nodeService.getProperty(punchlistItemNodeRef, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS));

		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(IssuepunchlistWorkflowIntegrationTest.companyCommUser);
		NodeRef datalistItemNodeRef = createPunchlist();

		// Unlike the other test, this starts through the inherited startWorkflow helper. Its
		// result map carries a workflows entry, which is re-parsed as a JSON array holding one
		// object with the id.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));

		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());

		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);

		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);

		// The system user bypasses permission checks, so a refusal below can only come from the
		// guard against deleting items with running workflows.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());

		// If this delete does not throw, the test fails; the catch checks the message of the
		// refusal.
		try {
			_nodeService.deleteNode(datalistItemNodeRef);
			Assert.fail("Datalist item was deleted while a workflow was running");
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// The first delete is expected to be refused while the workflow runs; the workflow is then
		// cancelled and this second call removes the node, so the test only passes if a delete
		// succeeds here.
		workflowService.cancelWorkflow(workflowId);
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
	}

}
