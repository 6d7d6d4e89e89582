/*
 * Integration test that runs a risk datalist item through its review workflow against a running
 * repository. Before each test, a project site is created when initClassHelper reports the class
 * uninitialised, three fresh users are created and given site roles, and the company user is added
 * to the site's company-rep group; the current user then becomes the site manager. testRisk
 * creates a risk assigned to the contractor and starts the workflow. The contractor ends the first
 * task, the company user approves the pooled task, and the risk status is checked at each step.
 * testDeleteDatalistItem starts the workflow through the inherited startWorkflow and checks that
 * the JSON result holds one workflow id.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.node.integrity.IntegrityChecker;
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
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class RiskWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	/**
	 * Static because JUnit makes a new instance for each test, so the site created on the first
	 * setup is shared by later tests.
	 */
	private static SiteInfo site;
	private String siteManagerUser;
	private String contractorUser;
	private String companyUser;
	private NodeRef contractorUserNodeRef;
	private NodeRef siteManagerUserNodeRef;
	private NodeRef companyUserNodeRef;
	/**
	 * Keyed by this class; its flag decides whether the site-creation branch in setup runs.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(RiskWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {
		// Setup runs as admin so it can create the site and users, set memberships and change
		// group membership.
		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());

		if (!initClassHelper.isClassInitialzed()) {
			// The millisecond suffix makes the site name unique across runs against the same
			// repository.
			site = createSite("contractor-project",
					"firstSite" + System.currentTimeMillis(),
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT,
					null);
			Assert.assertNotNull(site);

			// Called only on the branch that created the site.
			initClassHelper.disableNotNeededInBeforeClass();
		}

		// Users are recreated for every test with a timestamp suffix; the different prefixes keep
		// the three names distinct even within one millisecond.
		siteManagerUser = "sitemanager" + System.currentTimeMillis();
		siteManagerUserNodeRef = createUser(siteManagerUser);

		contractorUser = "contractor" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);
		companyUser = "company" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);

		setSiteMembership(site.getShortName(), siteManagerUser, "SiteManager");
		setSiteMembership(site.getShortName(), contractorUser, "SiteContributor");
		setSiteMembership(site.getShortName(), companyUser, "SiteContributor");
		
		// Resolves this site's SiteCompanyRep role group; testRisk later expects the company user
		// to find the closing task among its pooled tasks.
		String siteCompanyRepGroupShortName = _siteService
				.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
		
		Assert.assertNotNull(siteCompanyRepGroupShortName);
		_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

		// Test bodies start as the site manager unless they switch user themselves.
		_authenticationComponent.setCurrentUser(siteManagerUser);
	}

	@Override
	protected void cleanUp() {
		IntegrityChecker integrityChecker = (IntegrityChecker) getApplicationContext()
				.getBean("integrityChecker", IntegrityChecker.class);
		try {
			// Integrity checks are off while users are deleted, and the finally block turns them
			// back on even if a deletion throws, so later tests keep checking.
			integrityChecker.setEnabled(false);
			deleteUser(siteManagerUser);
			deleteUser(contractorUser);
			deleteUser(companyUser);
		} finally {
			integrityChecker.setEnabled(true);
		}
	}

	/**
	 * Each authentication is removed only if it exists, so this is harmless for users never
	 * created or already removed.
	 */
	@Override
	protected void cleanUserAndSite() {
		if (_authenticationService.authenticationExists(siteManagerUser)) {
			getServiceRegistry().getAuthenticationService()
					.deleteAuthentication(siteManagerUser);
		}

		if (_authenticationService.authenticationExists(contractorUser)) {
			getServiceRegistry().getAuthenticationService()
					.deleteAuthentication(contractorUser);
		}
		if (_authenticationService.authenticationExists(companyUser)) {
			getServiceRegistry().getAuthenticationService()
					.deleteAuthentication(companyUser);
		}
	}

	/**
	 * Starts the workflow inside a writable, new retrying transaction (readOnly false, requiresNew
	 * true) and returns the workflow id from lyseWorkflowService.
	 */
	private String start(final NodeRef nodeRef) {
		return transactionHelper
				.doInTransaction(
						new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
							@Override
							public String execute() throws Throwable {
								return lyseWorkflowService.startWorkflow(nodeRef);
							}
						}, false, true);
	}

	@Test
	public void testRisk() {
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		NodeRef datalistContainer = _siteService.getContainer(
				site.getShortName(), "dataLists");

		final NodeRef datalistItemNodeRef = createRisk(datalistContainer);

		// Started as the site manager, the user set at the end of setup.
		String workflowId = start(datalistItemNodeRef);
		
		Assert.assertNotNull(workflowId);
		
		// Starting the workflow must also store its id on the datalist item.
		Assert.assertEquals(workflowId,
				_nodeService.getProperty(datalistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID));

		WorkflowTaskQuery wfQuery = new WorkflowTaskQuery();
		wfQuery.setProcessId(workflowId);

		// The contractor is the item's responsible user, so querying by process id as the
		// contractor should return exactly one task.
		_authenticationComponent.setCurrentUser(contractorUser);
		List<WorkflowTask> tasks = workflowService.queryTasks(wfQuery, false);
		Assert.assertEquals(1L, tasks.size());
		final WorkflowTask markAsDoneTask = tasks.get(0);
		Map<QName, Serializable> taskProperties = markAsDoneTask
				.getProperties();
		// The first task carries a copy of the risk's fields with status ACTION; each expected
		// value matches what createRisk stored.
		Assert.assertEquals(LyseDatalistModel.RiskStatus.ACTION.getValue(),
				taskProperties.get(LyseDatalistModel.PROP_RISK_STATUS));
		Assert.assertEquals("risk description", taskProperties.get(LyseDatalistModel.PROP_RISK_DESCRIPTION));
		Assert.assertEquals("risk actions", taskProperties.get(LyseDatalistModel.PROP_RISK_ACTIONS));
		Assert.assertEquals("area1", taskProperties.get(LyseDatalistModel.PROP_RISK_AREA));
		Assert.assertEquals("yes", taskProperties.get(LyseDatalistModel.PROP_RISK_COMPLETED_CORRECTIVE_ACTION));
		Assert.assertEquals("3", taskProperties.get(LyseDatalistModel.PROP_RISK_CONSEQUENCE));
		Assert.assertEquals("riskref1", taskProperties.get(LyseDatalistModel.PROP_RISK_REFERENCE));
		// Built from the same local DateTime as in createRisk, so both sides use the same time
		// zone and compare equal.
		Assert.assertEquals(new DateTime(2014, 8, 23, 12, 0, 0, 0).toDate(), (Date) taskProperties.get(LyseDatalistModel.PROP_RISK_DUE_DATE));
		Assert.assertEquals("Heading", taskProperties.get(LyseDatalistModel.PROP_RISK_HEADING));
		Assert.assertEquals("2", taskProperties.get(LyseDatalistModel.PROP_RISK_PROBABILITY));
		Assert.assertEquals("value1", taskProperties.get(LyseDatalistModel.PROP_RISK_VALUE));
		
		transactionHelper.doInTransaction(
				new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
					@Override
					public Void execute() throws Throwable {
						// A null transition ends the task on its default path.
						workflowService.endTask(markAsDoneTask.getId(), null);
						return null;
					}
				}, false, true);
		
		_authenticationComponent.setCurrentUser(companyUser);
		// The next task is pooled for the company user; after the contractor's step its status
		// should be DONE.
		tasks = workflowService.getPooledTasks(companyUser);
		Assert.assertEquals(1L, tasks.size());
		final WorkflowTask markAsClosedTask = tasks.get(0);
		Assert.assertEquals(LyseDatalistModel.RiskStatus.DONE.getValue(), (String)markAsClosedTask.getProperties().get(LyseDatalistModel.PROP_RISK_STATUS));
		
		WorkflowTask endTask = transactionHelper.doInTransaction(
				new RetryingTransactionHelper.RetryingTransactionCallback<WorkflowTask>() {
					@Override
					public WorkflowTask execute() throws Throwable {
						Map<QName,Serializable> properties = markAsClosedTask.getProperties();
						// The APPROVED outcome is written with updateTask before endTask so the
						// task holds it when it ends.
						properties.put(LyseWorkflowModel.PROP_RISK_MARK_AS_CLOSED_TASK_OUTCOME, LyseWorkflowModel.RiskReviewOutcome.APPROVED.getValue());
						workflowService.updateTask(markAsClosedTask.getId(), properties, null, null);
						WorkflowTask endTask = workflowService.endTask(markAsClosedTask.getId(), null);
						return endTask;
					}
				}, false, true);
		
		// The ended task reports CLOSED after approval.
		Assert.assertEquals(LyseDatalistModel.RiskStatus.CLOSED.getValue(), (String) endTask.getProperties().get(LyseDatalistModel.PROP_RISK_STATUS));
	}

	private NodeRef createRisk(final NodeRef riskList) {
		// The map is made outside the callback but filled inside it, so a retried attempt
		// overwrites the same keys rather than adding new ones.
		final PropertyMap properties = new PropertyMap();
		return (NodeRef) transactionHelper
				.doInTransaction(
						new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

							@Override
							public NodeRef execute() throws Throwable {
								properties.put(
										LyseDatalistModel.PROP_RISK_DESCRIPTION,
										"risk description");
								properties.put(
										LyseDatalistModel.PROP_RISK_ACTIONS,
										"risk actions");
								properties.put(LyseDatalistModel.PROP_RISK_AREA,
										"area1");
								properties.put(
										LyseDatalistModel.PROP_RISK_CATEGORY,
										"riskcat1");
								properties.put(
										LyseDatalistModel.PROP_RISK_COMPLETED_CORRECTIVE_ACTION,
										"yes");
								properties.put(
										LyseDatalistModel.PROP_RISK_CONSEQUENCE,
										"3");
								properties.put(
										LyseDatalistModel.PROP_RISK_REFERENCE,
										"riskref1");
								DateTime dt = new DateTime(2014,8,23,12,0,0,0);
								properties.put(
										LyseDatalistModel.PROP_RISK_DUE_DATE, dt.toDate());
								properties.put(
										LyseDatalistModel.PROP_RISK_HEADING,
										"Heading");
								properties.put(
										LyseDatalistModel.PROP_RISK_PROBABILITY,
										"2");
								properties.put(LyseDatalistModel.PROP_RISK_VALUE,
										"value1");
								// The child gets a random GUID association name under the given
								// list and type TYPE_RISK_LIST.
								NodeRef riskNodeRef = _nodeService
										.createNode(
												riskList,
												ContentModel.ASSOC_CONTAINS,
												QName.createQName(GUID
														.generate()),
												LyseDatalistModel.TYPE_RISK_LIST,
												properties).getChildRef();

								// Setting ASSOC_RISK_RESPONSIBLE to the contractor is what lets
								// the contractor see the first task in testRisk.
								List<NodeRef> assignee = new ArrayList<>();
								assignee.add(contractorUserNodeRef);
								_nodeService.setAssociations(riskNodeRef,
										LyseDatalistModel.ASSOC_RISK_RESPONSIBLE, assignee);

								return riskNodeRef;
							}
						}, false, true);
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException {
		// Runs as the company user instead of the site manager set in setup.
		_authenticationComponent.setCurrentUser(companyUser);
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		NodeRef datalistContainer = _siteService.getContainer(
				site.getShortName(), "dataLists");
		final NodeRef datalistItemNodeRef = createRisk(datalistContainer);

		// Uses the inherited startWorkflow, which returns a map rather than the plain id from
		// start.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));

		// The "workflows" value is turned into a string and parsed again, so it must serialise as
		// a JSON array.
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows")
				.toString());

		// Exactly one workflow is expected for the newly created item.
		Assert.assertEquals(1L, jsonWorkflows.length());

		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);
	}
}
