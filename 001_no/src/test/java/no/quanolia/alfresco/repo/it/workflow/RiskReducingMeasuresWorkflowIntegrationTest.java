/*
 * Integration tests for a risk-reducing-measures workflow in the repository: they check that
 * starting it is refused when an item is invalid, and they track the item's status as tasks
 * complete. Before each test, setup creates a private project site and two users, puts each user
 * in a site role group, and keeps the node of the company-rep group as the responsible group. Each
 * test creates a fully filled item in the site's "Risks and Risk Reducing Measures" data list,
 * sometimes removes a field or association, then calls the inherited startWorkflow. The main test
 * switches the current user between the two users, ends each pooled task with a chosen outcome,
 * and reads the item's status after every step.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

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
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Runs under the Alfresco test runner against a remote repository endpoint, using the services
 * inherited from the abstract base class.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class RiskReducingMeasuresWorkflowIntegrationTest extends
		AbstractLyseRepoIntegrationTest {

	/**
	 * Passed to deleteWorkflows at the start of every setup.
	 */
	private static final String WORKFLOW_NAME = "activiti$lyseRiskReducingMeasures";
	/**
	 * Setup appends the current time in milliseconds, so each test gets a new site.
	 */
	private static final String SITE_NAME = "site";

	private static final String phase = "Phase 1";
	private static final String area = "Area 51";
	private static final String category = "Category Z";
	private static final String heading = "The software may crash";
	private static final String description = "Under certain circumstances, the software may crash causing big explosions.";
	private static final String identifiedRisk = "red";
	private static final String riskReducingMeasures = "The software should be tested.";
	private static final String statusPlannedActions = "It is currently being tested.";
	/**
	 * Evaluated once when the class loads, so every item shares this non-null due date unless a
	 * test clears it.
	 */
	private static final Date dueDate = new Date();
	/**
	 * Static but reassigned in every setup, so it always points to the site of the current test.
	 */
	private static SiteInfo site;

	private String companySafetyCoordinatorUser;
	private String companyUser;
	private String siteCompanyRepGroupShortName;
	private NodeRef companySafetyCoordinatorUserNodeRef;
	private NodeRef companyUserNodeRef;
	/**
	 * Node of the SiteCompanyRep group, which contains companyUser; it is linked to each item as
	 * the responsible group.
	 */
	private NodeRef responsibleGroup;

	/**
	 * Each negative test declares the expected exception first; the test then passes only if a
	 * later call throws a WebScriptException whose message contains the given text.
	 */
	@Rule
	public ExpectedException expectedEx = ExpectedException.none();

	@Test
	public void testDueDateNotSet() {
		// remove decimal digits, as they may appear in the message after
		// translation, therefore we do not compare them here.
		String message = new WebScriptException("error.missing_due_date")
				.getMessage().replaceAll("\\d", "");
		expectedEx.expect(WebScriptException.class);
		// expectMessage matches a substring, so the digit-stripped text only has to appear
		// somewhere in the thrown message.
		expectedEx.expectMessage(message);
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef datalistItem = createDatalistItem();
		TestCase.assertNotNull(datalistItem);
		// The due date is cleared after the creating transaction has committed, so the item is
		// valid apart from the due date, and startWorkflow is expected to throw.
		_nodeService.setProperty(datalistItem, LyseModel.PROP_HSE_DUE_DATE,
				null);
		startWorkflow(datalistItem);
	}

	@Test
	public void testResponsibleNotSet() {
		String message = new WebScriptException(
				"error.hse_responsible_is_not_set").getMessage().replaceAll(
				"\\d", "");
		expectedEx.expect(WebScriptException.class);
		expectedEx.expectMessage(message);
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef datalistItem = createDatalistItem();
		TestCase.assertNotNull(datalistItem);
		// Both responsible associations are removed; noPoolForOnlyOneUser shows that removing only
		// the group still lets the workflow start.
		_nodeService.removeAssociation(datalistItem, responsibleGroup,
				LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
		_nodeService.removeAssociation(datalistItem, companyUserNodeRef,
				LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
		startWorkflow(datalistItem);
	}

	@Test
	public void testDatalistAlreadyInWorkflow() {
		String message = new WebScriptException(
				"error.datalist_already_has_related_workflow").getMessage()
				.replaceAll("\\d", "");
		expectedEx.expect(WebScriptException.class);
		expectedEx.expectMessage(message);
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef datalistItem = createDatalistItem();
		TestCase.assertNotNull(datalistItem);
		// The first start must succeed; the second start on the same item is the call expected to
		// throw.
		startWorkflow(datalistItem);

		startWorkflow(datalistItem);
	}

	@Test
	public void testWorkflow() {
		// The catch logs and rethrows; no checked exception is thrown inside the try, so
		// rethrowing Exception compiles without a throws clause.
		try {
			_authenticationComponent.setCurrentUser(companyUser);
			NodeRef datalistItem = createDatalistItem();
			TestCase.assertNotNull(datalistItem);
			Map<String, Object> result = startWorkflow(datalistItem);

			TestCase.assertNotNull(result);

			// Starting the workflow sets the item's status to FOR_ACTION.
			String currentStatus = (String) _nodeService.getProperty(
					datalistItem, LyseModel.PROP_RRM_STATUS);
			Assert.assertEquals(LyseModel.RiskReducingMeasuresStatus.FOR_ACTION.getValue(),
					currentStatus);

			_authenticationComponent.setCurrentUser(companyUser);
			// Exactly one task must be pooled to companyUser, who reaches it through the
			// responsible group.
			List<WorkflowTask> pooledTasks = workflowService
					.getPooledTasks(companyUser);
			Assert.assertEquals(1, pooledTasks.size());
			WorkflowTask currentTask = pooledTasks.iterator().next();
			Assert.assertEquals("lysewf:rrmForActionUserTask", currentTask.getName());
			// A DONE outcome changes the status to DONE and gives the safety coordinator one
			// closing task.
			workflowService.endTask(currentTask.getId(),
					LyseWorkflowModel.RiskReducingMeasures.ForActionUserTaskOutcome.DONE.getValue());

			currentStatus = (String) _nodeService.getProperty(datalistItem,
					LyseModel.PROP_RRM_STATUS);
			Assert.assertEquals(LyseModel.RiskReducingMeasuresStatus.DONE.getValue(),
					currentStatus);

			_authenticationComponent
					.setCurrentUser(companySafetyCoordinatorUser);
			pooledTasks = workflowService
					.getPooledTasks(companySafetyCoordinatorUser);
			Assert.assertEquals(1, pooledTasks.size());
			currentTask = pooledTasks.iterator().next();
			Assert.assertEquals("lysewf:rrmForClosingUserTask2", currentTask.getName());
			// A FOR_ACTION outcome sends the item back: the status returns to FOR_ACTION and the
			// action task is pooled to companyUser again.
			workflowService.endTask(currentTask.getId(),
					LyseWorkflowModel.RiskReducingMeasures.ForClosingUserTask2Outcome.FOR_ACTION.getValue());

			currentStatus = (String) _nodeService.getProperty(datalistItem,
					LyseModel.PROP_RRM_STATUS);
			Assert.assertEquals(LyseModel.RiskReducingMeasuresStatus.FOR_ACTION.getValue(),
					currentStatus);

			_authenticationComponent.setCurrentUser(companyUser);
			pooledTasks = workflowService.getPooledTasks(companyUser);
			Assert.assertEquals(1, pooledTasks.size());
			currentTask = pooledTasks.iterator().next();
			Assert.assertEquals("lysewf:rrmForActionUserTask", currentTask.getName());
			workflowService.endTask(currentTask.getId(),
					LyseWorkflowModel.RiskReducingMeasures.ForActionUserTaskOutcome.DONE.getValue());

			currentStatus = (String) _nodeService.getProperty(datalistItem,
					LyseModel.PROP_RRM_STATUS);
			Assert.assertEquals(LyseModel.RiskReducingMeasuresStatus.DONE.getValue(),
					currentStatus);

			_authenticationComponent
					.setCurrentUser(companySafetyCoordinatorUser);
			pooledTasks = workflowService
					.getPooledTasks(companySafetyCoordinatorUser);
			Assert.assertEquals(1, pooledTasks.size());
			currentTask = pooledTasks.iterator().next();
			Assert.assertEquals("lysewf:rrmForClosingUserTask2", currentTask.getName());
			// Only the CLOSE outcome ends the loop, and the status becomes CLOSED.
			workflowService.endTask(currentTask.getId(),
					LyseWorkflowModel.RiskReducingMeasures.ForClosingUserTask2Outcome.CLOSE.getValue());

			currentStatus = (String) _nodeService.getProperty(datalistItem,
					LyseModel.PROP_RRM_STATUS);
			Assert.assertEquals(LyseModel.RiskReducingMeasuresStatus.CLOSED.getValue(),
					currentStatus);
		} catch (Exception e) {
			logger.error(e, e);
			throw e;
		}
	}

	/**
	 * Runs as admin so that it can create the site, users and group memberships; it clears the
	 * security context at the end, so each test must set its own user.
	 */
	@Before
	public void setup() {
		logger.info("Enter setup");
		// Create users, groups and hierarchies.
		// Set the current security context as admin
		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());
		deleteWorkflows(WORKFLOW_NAME);

		// A private site of project type; the millisecond suffix keeps site names unique between
		// tests.
		site = createSite("hse-site", SITE_NAME + System.currentTimeMillis(),
				SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(site);

		// Both user names take the same kind of time suffix, but their prefixes differ, so the two
		// names cannot collide even within one millisecond.
		companySafetyCoordinatorUser = "companySafetyCoordinator"
				+ System.currentTimeMillis();
		companySafetyCoordinatorUserNodeRef = createUser(companySafetyCoordinatorUser);
		Assert.assertNotNull(companySafetyCoordinatorUserNodeRef);
		companyUser = "company" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);
		Assert.assertNotNull(companyUserNodeRef);
		// Looks up the site's group for the given role and adds the coordinator to it; the closing
		// tasks are expected in this user's pool.
		String siteCompanySafetyCoordinatorGroupShortName = _siteService
				.getSiteRoleGroup(site.getShortName(),
						"SiteHSECompanySafetyCoordinator");
		Assert.assertNotNull(siteCompanySafetyCoordinatorGroupShortName);
		_authorityService.addAuthority(
				siteCompanySafetyCoordinatorGroupShortName,
				companySafetyCoordinatorUser);
		siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(
				site.getShortName(), "SiteCompanyRep");
		Assert.assertNotNull(siteCompanyRepGroupShortName);
		_authorityService.addAuthority(siteCompanyRepGroupShortName,
				companyUser);
		// Resolves the group name to its authority node so it can be the target of the
		// responsible-group association.
		responsibleGroup = _authorityService
				.getAuthorityNodeRef(siteCompanyRepGroupShortName);
		_authenticationComponent.clearCurrentSecurityContext();
		logger.info("Exit setup");
	}

	/**
	 * Finds the named data list in the site's dataLists container and fails the test at once if
	 * the container is missing.
	 */
	private NodeRef createDatalistItem() {
		if (!_siteService.hasContainer(site.getShortName(),
				"dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(
				site.getShortName(), "dataLists");
		Assert.assertNotNull(datalistContainer);

		NodeRef datalist = projectService.getDataListByName(datalistContainer,
				"Risks and Risk Reducing Measures");
		Assert.assertNotNull(datalist);
		return createDatalistItem(datalist);
	}

	private NodeRef createDatalistItem(final NodeRef datalistNodeRef) {
		Assert.assertNotNull(datalistNodeRef);

		final PropertyMap properties = new PropertyMap();
		// The flags mean read-write and a new transaction, so the item and its associations are
		// committed before this returns, and later calls in the test see them; on a retry the puts
		// overwrite the same keys.
		NodeRef dlItem = transactionHelper.doInTransaction(
				new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

					@Override
					public NodeRef execute() throws Throwable {
						properties.put(LyseModel.PROP_RRM_PHASE, phase);
						properties.put(LyseModel.PROP_RRM_AREA, area);
						properties.put(LyseModel.PROP_RRM_CATEGORY, category);
						properties.put(LyseModel.PROP_HSE_HEADING, heading);
						properties.put(LyseModel.PROP_HSE_DESCRIPTION,
								description);
						properties.put(LyseModel.PROP_RRM_IDENTIFIED_RISK,
								identifiedRisk);
						properties.put(
								LyseModel.PROP_RRM_RISK_REDUCING_MEASURES,
								riskReducingMeasures);
						properties.put(
								LyseModel.PROP_HSE_ACTION_MEETING_NOTES,
								statusPlannedActions);
						properties.put(LyseModel.PROP_HSE_DUE_DATE, dueDate);
						// A random GUID as the child name keeps items in the same list from
						// clashing.
						NodeRef rrmNodeRef = _nodeService
								.createNode(
										datalistNodeRef,
										ContentModel.ASSOC_CONTAINS,
										QName.createQName(GUID.generate()),
										LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES,
										properties).getChildRef();
						// Links both the responsible group and the responsible user; the negative
						// tests remove one or both of these links.
						_nodeService.createAssociation(rrmNodeRef,
								responsibleGroup,
								LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
						_nodeService.createAssociation(rrmNodeRef,
								companyUserNodeRef,
								LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
						return rrmNodeRef;
					}

				}, false, true);

		Assert.assertNotNull(dlItem);
		return dlItem;
	}

	@Test
	public void noPoolForOnlyOneUser() throws Exception {
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef datalistItem = createDatalistItem();
		TestCase.assertNotNull(datalistItem);
		// Only the group link is removed, so the responsible user is the sole assignee.
		_nodeService.removeAssociation(datalistItem, responsibleGroup,
				LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
		Map<String, Object> result = startWorkflow(datalistItem);
		TestCase.assertNotNull(result);
		// startWorkflow stores the instance id on the item, and that id is used to look up its
		// tasks.
		String workflowId = (String) _nodeService.getProperty(datalistItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNotNull(workflowId);
		_authenticationComponent.setCurrentUser(companyUser);
		TestCase.assertNotNull(workflowId);
		// Exactly one task must be assigned directly, with companyUser as its owner instead of a
		// group pool.
		Collection<WorkflowTask> col = lyseWorkflowService.getAssignedTasks(
				workflowId, false);
		Assert.assertEquals(1, col.size());
		WorkflowTask currentTask = col.iterator().next();
		Assert.assertEquals(companyUser,
				currentTask.getProperties().get(ContentModel.PROP_OWNER));
	}

}
