/*
 * Drives the MC-package and commissioning-package approval workflows against a running repository,
 * switching between a contractor user and a company user to check who sees each pooled task, which
 * status each data-list item holds at every step, and which item values each task carries. The
 * three sites are kept in static fields and are created only when the init helper reports the
 * class as not yet set up, while fresh users and groups are created before every test and placed
 * in the MC site's role groups. createMCCPackages must run before createMCCCommissioningPackages
 * in any test that uses both, because the second links its new item to the MC item the first
 * stores in packagesNodeRef1. Every workflow start goes through start, which runs the service call
 * in its own transaction, so start-time errors reach the ExpectedException rule. Further tests
 * cover punch-item counters, edit rights per status, write access for the contract group and
 * refused deletes while a workflow runs.
 */
package no.quanolia.alfresco.repo.it.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CivilPunchReviewStatus;
import no.quanolia.alfresco.repo.model.LyseModel.MCCCommissioningPackagesStatus;
import no.quanolia.alfresco.repo.model.LyseModel.MCCPackagesStatus;
import no.quanolia.alfresco.repo.model.LyseModel.PunchReviewStatus;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCCommissioningPackagesApproveTrialRunUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesApproveCompletionUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesApproveFATUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesApproveMechanicalCompletionUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesApproveTakeOverUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesReportFATFinishedUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesReportMechanicalCompletionUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.MCCPackagesReportReadyForCompletionUserTaskOutcome;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Runs under the Alfresco test runner against the remote repository named in the annotation, so
 * every test acts on real sites, users, workflows and permissions, and the changes are not undone
 * between tests.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class MCCPackagesWorkflowIntegrationTest extends
		AbstractLyseRepoIntegrationTest {

	private static final String WORKFLOW_NAME = "activiti$lyseMCCPackages";
	/**
	 * Static because JUnit builds a new instance for each test, and only statics keep the sites
	 * made on the first setup pass; MC and commissioning items live in site, PB punch items in
	 * siteEPC and civil punch items in siteCivil.
	 */
	private static SiteInfo site;
	private static SiteInfo siteEPC;
	private static SiteInfo siteCivil;
	/**
	 * Per-test user names with a timestamp suffix; the pooled-task assertions show companyUser
	 * receiving the approve tasks and the commissioning report task, and contractorUser receiving
	 * the MC report tasks.
	 */
	private String companyUser;
	private String contractorUser;
	private NodeRef companyUserNodeRef;
	private NodeRef contractorUserNodeRef;
	private NodeRef companyGroupNodeRef;
	/**
	 * Full authority name of the per-test group that holds contractorUser; its node is linked to
	 * every new MC item as the contract group, and the write-access test adds another user to it.
	 */
	private String contractorGroup;
	private NodeRef contractorGroupNodeRef;
	/**
	 * Holds the MC item most recently made by createMCCPackages;
	 * createMCCCommissioningPackagesItem links each new commissioning item to whatever this field
	 * holds at that moment, so calling createMCCPackages again repoints later commissioning items.
	 */
	private NodeRef packagesNodeRef1;
	/**
	 * Holds the commissioning item most recently made by createMCCCommissioningPackages; the tests
	 * copy it into the approve-mechanical-completion task's properties before transitioning that
	 * task.
	 */
	private NodeRef commissioningPackagesNodeRef;

	/**
	 * Shared guard keyed to this class; beforeClassSetup asks it whether the static sites still
	 * need creating and calls it again once they exist.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(
			MCCPackagesWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {
		// Setup acts as the administrator so that sites, users, groups and memberships are created
		// with full rights; the context is cleared at the end so no test inherits this identity.
		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());

		if (!initClassHelper.isClassInitialzed()) {

			// The timestamp suffix gives each run new site short names, so sites left by earlier
			// runs against the same repository do not collide with these.
			site = createSite("mcc-site", "mccSite"
					+ System.currentTimeMillis(), SiteVisibility.PRIVATE,
					LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(site);
			siteEPC = createSite("contractor-project", "epcSite"
					+ System.currentTimeMillis(), SiteVisibility.PRIVATE,
					LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(siteEPC);
			siteCivil = createSite("civil-site", "civilSite"
					+ System.currentTimeMillis(), SiteVisibility.PRIVATE,
					LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(siteCivil);

			// Called only after all three sites exist; on the next test the guard above consults
			// the same helper before creating anything.
			initClassHelper.disableNotNeededInBeforeClass();
		}

		companyUser = "companyUser" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);

		contractorUser = "contractorUser" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);

		// createAuthority returns the full authority name, which is what addAuthority and
		// getAuthorityNodeRef expect; the node ref is what createMCCPackagesItem links as the
		// contract.
		contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP,
				"contractorGroup" + System.currentTimeMillis());
		assertNotNull(contractorGroup);
		_authorityService.addAuthority(contractorGroup, contractorUser);
		contractorGroupNodeRef = _authorityService
				.getAuthorityNodeRef(contractorGroup);

		// A matching company group holding companyUser, built the same way as the contractor
		// group.
		String companyGroup = _authorityService.createAuthority(
				AuthorityType.GROUP,
				"companyGroup" + System.currentTimeMillis());
		assertNotNull(companyGroup);

		_authorityService.addAuthority(companyGroup, companyUser);

		companyGroupNodeRef = _authorityService
				.getAuthorityNodeRef(companyGroup);

		// Role groups of the MC site: contractorUser joins SiteMCCContractors and companyUser
		// joins SiteMCCCompanyMC; task pooling in the tests follows this split, with each check
		// asserting one task for the expected user and none for the other.
		_authorityService
				.addAuthority(
						_siteService.getSiteRoleGroup(site.getShortName(),
								"SiteMCCContractors"), contractorUser);
		_authorityService
				.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(),
						"SiteMCCCompanyMC"), companyUser);
		// Both users also get contributor membership of the MC site, on top of the role groups,
		// before the tests create data-list items while running as them.
		_siteService.setMembership(site.getShortName(), companyUser,
				"SiteContributor");
		_siteService.setMembership(site.getShortName(), contractorUser,
				"SiteContributor");

		_authenticationComponent.clearCurrentSecurityContext();
	}

	/**
	 * ExpectedException.none() expects nothing by default, so only tests that call expect()
	 * require a throw; once the expected exception is thrown the rest of that test body is
	 * skipped.
	 */
	@Rule
	public ExpectedException expectedEx = ExpectedException.none();

	@Test
	public void testFATDatesNotSet() {

		// Builds the message a WebScriptException carries for this key and strips every digit;
		// expectMessage matches by substring, so the remaining text must occur in the thrown
		// message whatever digits either message contains. The key itself has no digits, so it
		// survives whole.
		String message = (new WebScriptException("error.mcc_packages_fat_dates_not_set"))
				.getMessage().replaceAll("\\d", "");

		expectedEx.expect(WebScriptException.class);
		expectedEx.expectMessage(message);

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();
		// createMCCPackagesItem sets the FAT flag to true and both FAT dates; clearing the two
		// dates leaves a FAT item without them, and start is expected to fail with the FAT-dates
		// error.
		_nodeService.setProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST, null);
		_nodeService.setProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED, null);
		start(mccPackagesItem);

	}

	@Test
	public void testMCCCommissioningPackagesMCPackagesMissing() {

		// Same digit-stripping as above, for the error raised when a commissioning item has no MC
		// package linked.
		String message = (new WebScriptException("error.mc_packages_missing"))
				.getMessage().replaceAll("\\d", "");

		expectedEx.expect(WebScriptException.class);
		expectedEx.expectMessage(message);

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();

		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		// createMCCCommissioningPackagesItem links the new item to the MC item just created;
		// removing that link leaves the commissioning item with no MC package, so starting its
		// workflow must throw.
		_nodeService
				.removeAssociation(
						mccCommissioningPackagesItem,
						mccPackagesItem,
						LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

		start(mccCommissioningPackagesItem);

	}

	@Test
	public void testMCCPackagesPunchItemCounter() {

		// Runs as admin because the punch items are created in siteEPC and siteCivil, to which the
		// per-test users were never added.
		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());

		NodeRef mccPackagesItem = createMCCPackages();

		NodeRef punchItem = createPunchlist();
		NodeRef civilPunchItem = createCivilPunchlist();

		// Linking a punch item whose category is PB raises the MC item's PB counter to 1; nothing
		// else in this test writes the counter, so the repository updates it when the link is
		// created.
		_nodeService.createAssociation(punchItem, mccPackagesItem,
				LyseModel.ASSOC_PUNCH_MC_PACKAGE);
		Assert.assertEquals(
				Integer.valueOf(1),
				_nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS));

		// The civil punch item has category PA and raises the PA counter instead, leaving the PB
		// counter untouched at 1.
		_nodeService.createAssociation(civilPunchItem, mccPackagesItem,
				LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE);
		Assert.assertEquals(
				Integer.valueOf(1),
				_nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS));

		// Removing both links must bring both counters back to 0, so the counts follow
		// associations being removed as well as added.
		_nodeService.removeAssociation(punchItem, mccPackagesItem,
				LyseModel.ASSOC_PUNCH_MC_PACKAGE);
		_nodeService.removeAssociation(civilPunchItem, mccPackagesItem,
				LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE);
		Assert.assertEquals(
				Integer.valueOf(0),
				_nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS));

		Assert.assertEquals(
				Integer.valueOf(0),
				_nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS));

	}

	@Test
	public void testMCCPackagesPolicy() {

		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());

		// Builds a commissioning item and then an MC item through the base createDatalistItem
		// helper; the test passes if both creations return nodes.
		PropertyMap properties = new PropertyMap();

		properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS,
				MCCCommissioningPackagesStatus.START);
		properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA,
				"Area 51");
		properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN,
				true);
		properties
				.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE,
						"commissioning packaged LUL");

		NodeRef commissioningNodeRef = createDatalistItem(site,
				"Commissioning packages", properties,
				LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES);
		assertNotNull(commissioningNodeRef);

		properties = new PropertyMap();

		properties.put(LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.NEW);
		properties.put(LyseModel.PROP_MCC_PACKAGES_AREA, "Area 51");
		properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE,
				"mc packaged LUL");
		properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_FAT, true);
		// The commissioning link is passed inside the initial value map, keyed by its association
		// QName, rather than created with createAssociation afterwards.
		properties.put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningNodeRef);

		NodeRef packagesNodeRef = createDatalistItem(site, "MC packages",
				properties, LyseDatalistModel.TYPE_MCC_PACKAGES);
		assertNotNull(packagesNodeRef);
	}

	@Test
	public void testMCCPackagesNoFAT() {

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();
		// With the FAT flag false the workflow skips the FAT steps: the first task asserted below
		// is report mechanical completion and the item status stays NEW.
		_nodeService.setProperty(mccPackagesItem, LyseModel.PROP_MCC_PACKAGES_FAT, false);

		_authenticationComponent.setCurrentUser(contractorUser);
		// Started as the contractor; start returns the instance id, which must equal the id the
		// item records in PROP_WORKFLOW_ID.
		String workflowInstanceId = start(mccPackagesItem);
		String workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		_authenticationComponent.setCurrentUser(companyUser);
		// Created before any transition so that commissioningPackagesNodeRef is set when the
		// approve-mechanical-completion task is given the link, and linked to the MC item just
		// made.
		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		_authenticationComponent.setCurrentUser(contractorUser);
		// The same pair of lookups repeats at every step: the expected user must have exactly one
		// pooled task and the other user none. get(0) runs before the size check, so an empty list
		// fails with an index error rather than the size assertion.
		List<WorkflowTask> tasks = workflowService
				.getPooledTasks(contractorUser);
		List<WorkflowTask> noTasks = workflowService
				.getPooledTasks(companyUser);

		WorkflowTask reportMechanicalCompletion = tasks.get(0);
		Map<QName, Serializable> taskProperties = reportMechanicalCompletion
				.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.NEW.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		// Checks that the task points back to the item and carries the item's current field
		// values, status included.
		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		// getProperties() hands back the task's own map, so this put adds the commissioning link
		// to the task before the approval transition.
		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.APPROVED
						.getValue());

		// After mechanical completion is approved the MC workflow has no pooled task left for
		// either user; the next task only appears once the commissioning workflow starts and
		// finishes.
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));

		_authenticationComponent.setCurrentUser(companyUser);

		// The commissioning workflow can only start now that the MC item is
		// MECHANICAL_COMPLETION_APPROVED and still has a running workflow; see the wrong-status
		// and not-in-workflow tests.
		String workflowInstanceId2 = start(mccCommissioningPackagesItem);
		String workflowId2 = (String) _nodeService.getProperty(
				mccCommissioningPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);

		assertEquals(workflowInstanceId2, workflowId2);

		_authenticationComponent.setCurrentUser(companyUser);

		// Unlike the MC report steps, the commissioning report task is pooled to the company user,
		// not the contractor.
		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask reportReadyForCommissioning = tasks.get(0);
		taskProperties = reportReadyForCommissioning.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals(
				"lysewf:mccCommissioningPackagesReportReadyForCommissioningUserTask",
				reportReadyForCommissioning.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));

		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, reportReadyForCommissioning,
				taskProperties);

		// Adds a new document from the MC site's document library to the task's attachments
		// association before reporting ready for commissioning.
		attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		transitionWithOutcome(
				reportReadyForCommissioning,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_REPORT_READY_FOR_COMMISSIONING_USER_TASK_OUTCOME,
				MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome.COMMISSIONING_FOR_APPROVAL
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveCommissioningComplete = tasks.get(0);
		taskProperties = approveCommissioningComplete.getProperties();

		assertEquals(
				"lysewf:mccCommissioningPackagesApproveCommissioningCompleteUserTask",
				approveCommissioningComplete.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.COMMISSIONING_FOR_APPROVAL
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, approveCommissioningComplete,
				taskProperties);

		// Setting trial run to false on the task sends the approval straight to the end of the
		// commissioning process with no trial-run task; testMCCPackages sets true and gets the
		// approve-trial-run step instead.
		approveCommissioningComplete.getProperties().put(
				LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN, false);

		// The map read earlier sees the put just made, which shows it is the same object the task
		// returned.
		assertEquals(
				Boolean.valueOf(false),
				taskProperties
						.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN));

		transitionWithOutcome(
				approveCommissioningComplete,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_COMMISSIONING_COMPLETE_USER_TASK_OUTCOME,
				MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome.APPROVED
						.getValue());

		// Once the commissioning workflow ends, its id is cleared from the item, so
		// PROP_WORKFLOW_ID reads null.
		assertProcessEnded(workflowInstanceId2);

		workflowId2 = (String) _nodeService.getProperty(
				mccCommissioningPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertNull(workflowId2);

		assertEquals(
				MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));

		// Finishing commissioning also moves the linked MC item to READY_FOR_TAKE_OVER and resumes
		// the MC workflow at the take-over approval asserted next.
		assertEquals(
				MCCPackagesStatus.READY_FOR_TAKE_OVER.getValue(),
				_nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveTakeOver = tasks.get(0);
		taskProperties = approveTakeOver.getProperties();

		assertEquals("lysewf:mccPackagesApproveTakeOverUserTask",
				approveTakeOver.getName());
		assertEquals(
				MCCPackagesStatus.READY_FOR_TAKE_OVER.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveTakeOver,
				taskProperties);

		// Approving take-over hands the next task back to the contractor with status
		// TAKE_OVER_APPROVED.
		transitionWithOutcome(
				approveTakeOver,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_TAKE_OVER_USER_TASK_OUTCOME,
				MCCPackagesApproveTakeOverUserTaskOutcome.APPROVED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		WorkflowTask reportReadyForCompletion = tasks.get(0);
		taskProperties = reportReadyForCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportReadyForCompletionUserTask",
				reportReadyForCompletion.getName());
		assertEquals(MCCPackagesStatus.TAKE_OVER_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportReadyForCompletion, taskProperties);

		transitionWithOutcome(
				reportReadyForCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_READY_FOR_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportReadyForCompletionUserTaskOutcome.REPORT_READY_FOR_COMPLETION
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveCompletion = tasks.get(0);
		taskProperties = approveCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveCompletionUserTask",
				approveCompletion.getName());
		assertEquals(MCCPackagesStatus.COMPLETION_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveCompletion,
				taskProperties);

		// Rejecting completion sends the item back to the contractor's report-ready-for-completion
		// task with status COMPLETION_REJECTED; the same report and approve pair then repeats
		// until approval.
		transitionWithOutcome(
				approveCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveCompletionUserTaskOutcome.REJECTED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportReadyForCompletion = tasks.get(0);
		taskProperties = reportReadyForCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportReadyForCompletionUserTask",
				reportReadyForCompletion.getName());
		assertEquals(MCCPackagesStatus.COMPLETION_REJECTED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportReadyForCompletion, taskProperties);

		transitionWithOutcome(
				reportReadyForCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_READY_FOR_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportReadyForCompletionUserTaskOutcome.REPORT_READY_FOR_COMPLETION
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveCompletion = tasks.get(0);
		taskProperties = approveCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveCompletionUserTask",
				approveCompletion.getName());
		assertEquals(MCCPackagesStatus.COMPLETION_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveCompletion,
				taskProperties);

		transitionWithOutcome(
				approveCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveCompletionUserTaskOutcome.APPROVED.getValue());

		// Approving completion ends the MC workflow, clears PROP_WORKFLOW_ID and leaves status
		// COMPLETION_APPROVED.
		assertProcessEnded(workflowInstanceId);

		workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertNull(workflowId);

		assertEquals(
				MCCPackagesStatus.COMPLETION_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

	}

	@Test
	public void testMCCCommissioningPackagesHasWf() {

		String message = (new WebScriptException(
				"error.datalist_already_has_related_workflow")).getMessage()
				.replaceAll("\\d", "");

		// The expected type is AlfrescoRuntimeException even though the message text is built from
		// a WebScriptException for the same key.
		expectedEx.expect(AlfrescoRuntimeException.class);
		expectedEx.expectMessage(message);

		_authenticationComponent.setCurrentUser(companyUser);

		// The MC item is created first so the commissioning item made next links to it through
		// packagesNodeRef1.
		NodeRef mccPackagesItem = createMCCPackages();

		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		// Started as companyUser, yet the report-FAT task below is pooled to the contractor, so
		// the task owner does not depend on who starts the workflow.
		String workflowInstanceId = start(mccPackagesItem);
		String workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		_authenticationComponent.setCurrentUser(contractorUser);
		List<WorkflowTask> tasks = workflowService
				.getPooledTasks(contractorUser);
		List<WorkflowTask> noTasks = workflowService
				.getPooledTasks(companyUser);

		WorkflowTask reportFATFinished = tasks.get(0);
		Map<QName, Serializable> taskProperties = reportFATFinished
				.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals("lysewf:mccPackagesReportFATFinishedUserTask",
				reportFATFinished.getName());
		// With the FAT flag true, starting moves the item to READY_FOR_FAT and opens the
		// report-FAT-finished task.
		assertEquals(MCCPackagesStatus.READY_FOR_FAT.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertTaskPropertiesMCPackages(mccPackagesItem, reportFATFinished,
				taskProperties);

		// createMCCPackagesItem linked one document to the item, so its attachments list must not
		// be empty.
		List<AssociationRef> datalistAttachment = _nodeService
				.getTargetAssocs(mccPackagesItem,
						LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());

		attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		Date date = new Date();
		// Writes new MC dates into the task's map; the assertion after each put reads them back
		// through the map fetched earlier.
		reportFATFinished.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));

		reportFATFinished.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));

		transitionWithOutcome(
				reportFATFinished,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME,
				MCCPackagesReportFATFinishedUserTaskOutcome.REPORT_FAT_FINISHED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveFAT = tasks.get(0);
		taskProperties = approveFAT.getProperties();

		assertEquals("lysewf:mccPackagesApproveFATUserTask",
				approveFAT.getName());
		assertEquals(MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveFAT,
				taskProperties);

		date = new Date();
		approveFAT.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));

		approveFAT.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));

		// Rejecting FAT returns the item to FAT_REJECTED and reopens the contractor's report-FAT
		// task; the loop is then run once more with approval.
		transitionWithOutcome(approveFAT,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME,
				MCCPackagesApproveFATUserTaskOutcome.REJECTED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportFATFinished = tasks.get(0);
		taskProperties = reportFATFinished.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals("lysewf:mccPackagesReportFATFinishedUserTask",
				reportFATFinished.getName());
		assertEquals(MCCPackagesStatus.FAT_REJECTED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

		transitionWithOutcome(
				reportFATFinished,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME,
				MCCPackagesReportFATFinishedUserTaskOutcome.REPORT_FAT_FINISHED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveFAT = tasks.get(0);
		taskProperties = approveFAT.getProperties();

		assertEquals("lysewf:mccPackagesApproveFATUserTask",
				approveFAT.getName());
		assertEquals(MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveFAT,
				taskProperties);

		transitionWithOutcome(approveFAT,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME,
				MCCPackagesApproveFATUserTaskOutcome.APPROVED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		// Approved FAT leads to report mechanical completion with status FAT_APPROVED, where the
		// FAT-less path starts at the same task with status NEW.
		WorkflowTask reportMechanicalCompletion = tasks.get(0);
		taskProperties = reportMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.FAT_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		// Rejected mechanical completion moves the item to MECHANICAL_COMPLETION_REJECTED and
		// reopens the contractor's report task.
		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.REJECTED
						.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportMechanicalCompletion = tasks.get(0);
		taskProperties = reportMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);
		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.APPROVED
						.getValue());

		// The MC item now has both the needed status and a running workflow, so the first
		// commissioning start succeeds.
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));

		start(mccCommissioningPackagesItem);
		// A second start on the commissioning item, whose workflow is now running, is the call
		// expected to throw the already-has-workflow error.
		start(mccCommissioningPackagesItem);

	}

	@Test
	public void testMCCPackagesHasWF() {

		String message = (new WebScriptException(
				"error.datalist_already_has_related_workflow")).getMessage()
				.replaceAll("\\d", "");

		// Expected type and message match the commissioning variant: a data-list item may have
		// only one running related workflow.
		expectedEx.expect(AlfrescoRuntimeException.class);
		expectedEx.expectMessage(message);

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();

		start(mccPackagesItem);
		// The first start succeeds and records its id on the item; the second start on the same
		// item is the call expected to throw, and the test ends there.
		start(mccPackagesItem);

		_nodeService.deleteNode(mccPackagesItem);

	}

	@Test
	public void testCMPackagesWrongStatus() {

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();

		_authenticationComponent.setCurrentUser(contractorUser);
		// Starting the MC workflow moves the item to READY_FOR_FAT, the status the commissioning
		// start will then find wrong.
		String workflowInstanceId = start(mccPackagesItem);
		String workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		// The expected text combines the MC item's name with the display labels of its current
		// status and of MECHANICAL_COMPLETION_APPROVED. It is built only after the MC workflow has
		// started, so the current-status label is the one the commissioning check will read.
		String message = (new WebScriptException(
				"MC package: "
						+ (String) _nodeService.getProperty(mccPackagesItem,
								ContentModel.PROP_NAME)
						+ ", has the wrong status: "
						+ lyseNodeUtils
								.getConstraintLabelFromPropertyDefinition(
										LyseModel.PROP_MCC_PACKAGES_STATUS,
										(String) _nodeService
												.getProperty(
														mccPackagesItem,
														LyseModel.PROP_MCC_PACKAGES_STATUS))
						+ ". It needs to be status: "
						+ lyseNodeUtils
								.getConstraintLabelFromPropertyDefinition(
										LyseModel.PROP_MCC_PACKAGES_STATUS,
										MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED
												.getValue()))).getMessage()
				.substring(9);

		expectedEx.expect(WebScriptException.class);
		expectedEx.expectMessage(message);

		start(mccCommissioningPackagesItem);

	}

	@Test
	public void testMCCPackages() {

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();

		_authenticationComponent.setCurrentUser(contractorUser);
		String workflowInstanceId = start(mccPackagesItem);
		String workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		// Removes and re-creates the link made when the commissioning item was created; the later
		// commissioning start succeeds, so the re-created link is the one it finds.
		_nodeService
				.removeAssociation(
						mccCommissioningPackagesItem,
						packagesNodeRef1,
						LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
		_nodeService
				.createAssociation(
						mccCommissioningPackagesItem,
						packagesNodeRef1,
						LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

		_authenticationComponent.setCurrentUser(contractorUser);
		List<WorkflowTask> tasks = workflowService
				.getPooledTasks(contractorUser);
		List<WorkflowTask> noTasks = workflowService
				.getPooledTasks(companyUser);

		WorkflowTask reportFATFinished = tasks.get(0);
		Map<QName, Serializable> taskProperties = reportFATFinished
				.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals("lysewf:mccPackagesReportFATFinishedUserTask",
				reportFATFinished.getName());
		assertEquals(MCCPackagesStatus.READY_FOR_FAT.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertTaskPropertiesMCPackages(mccPackagesItem, reportFATFinished,
				taskProperties);

		List<AssociationRef> datalistAttachment = _nodeService
				.getTargetAssocs(mccPackagesItem,
						LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());

		attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		Date date = new Date();
		reportFATFinished.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));

		reportFATFinished.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));

		transitionWithOutcome(
				reportFATFinished,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME,
				MCCPackagesReportFATFinishedUserTaskOutcome.REPORT_FAT_FINISHED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveFAT = tasks.get(0);
		taskProperties = approveFAT.getProperties();

		assertEquals("lysewf:mccPackagesApproveFATUserTask",
				approveFAT.getName());
		assertEquals(MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveFAT,
				taskProperties);

		date = new Date();
		approveFAT.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));

		approveFAT.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));

		// FAT rejection and then approval, as in the other full-path tests, before mechanical
		// completion.
		transitionWithOutcome(approveFAT,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME,
				MCCPackagesApproveFATUserTaskOutcome.REJECTED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportFATFinished = tasks.get(0);
		taskProperties = reportFATFinished.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals("lysewf:mccPackagesReportFATFinishedUserTask",
				reportFATFinished.getName());
		assertEquals(MCCPackagesStatus.FAT_REJECTED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

		transitionWithOutcome(
				reportFATFinished,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME,
				MCCPackagesReportFATFinishedUserTaskOutcome.REPORT_FAT_FINISHED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveFAT = tasks.get(0);
		taskProperties = approveFAT.getProperties();

		assertEquals("lysewf:mccPackagesApproveFATUserTask",
				approveFAT.getName());
		assertEquals(MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveFAT,
				taskProperties);

		transitionWithOutcome(approveFAT,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME,
				MCCPackagesApproveFATUserTaskOutcome.APPROVED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		WorkflowTask reportMechanicalCompletion = tasks.get(0);
		taskProperties = reportMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.FAT_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.REJECTED
						.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportMechanicalCompletion = tasks.get(0);
		taskProperties = reportMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.APPROVED
						.getValue());

		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));

		// No user switch is needed here: the company user set for the mechanical-completion
		// approval is still current when the commissioning workflow starts.
		String workflowInstanceId2 = start(mccCommissioningPackagesItem);
		String workflowId2 = (String) _nodeService.getProperty(
				mccCommissioningPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);

		assertEquals(workflowInstanceId2, workflowId2);

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask reportReadyForCommissioning = tasks.get(0);
		taskProperties = reportReadyForCommissioning.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals(
				"lysewf:mccCommissioningPackagesReportReadyForCommissioningUserTask",
				reportReadyForCommissioning.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));

		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, reportReadyForCommissioning,
				taskProperties);

		// createMCCCommissioningPackagesItem also attached a document, so the commissioning item's
		// attachments list must not be empty.
		datalistAttachment = _nodeService.getTargetAssocs(
				mccCommissioningPackagesItem,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());

		attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		transitionWithOutcome(
				reportReadyForCommissioning,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_REPORT_READY_FOR_COMMISSIONING_USER_TASK_OUTCOME,
				MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome.COMMISSIONING_FOR_APPROVAL
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveCommissioningComplete = tasks.get(0);
		taskProperties = approveCommissioningComplete.getProperties();

		assertEquals(
				"lysewf:mccCommissioningPackagesApproveCommissioningCompleteUserTask",
				approveCommissioningComplete.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.COMMISSIONING_FOR_APPROVAL
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, approveCommissioningComplete,
				taskProperties);

		// Trial run true on the task routes the later approval to the approve-trial-run task
		// instead of ending the commissioning process.
		approveCommissioningComplete.getProperties().put(
				LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN, true);

		assertEquals(
				Boolean.valueOf(true),
				taskProperties
						.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN));

		// Rejecting commissioning sends the item to COMMISSIONING_REJECTED and reopens the company
		// user's report-ready-for-commissioning task.
		transitionWithOutcome(
				approveCommissioningComplete,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_COMMISSIONING_COMPLETE_USER_TASK_OUTCOME,
				MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome.REJECTED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		reportReadyForCommissioning = tasks.get(0);
		taskProperties = reportReadyForCommissioning.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals(
				"lysewf:mccCommissioningPackagesReportReadyForCommissioningUserTask",
				reportReadyForCommissioning.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.COMMISSIONING_REJECTED
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, reportReadyForCommissioning,
				taskProperties);

		attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		transitionWithOutcome(
				reportReadyForCommissioning,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_REPORT_READY_FOR_COMMISSIONING_USER_TASK_OUTCOME,
				MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome.COMMISSIONING_FOR_APPROVAL
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveCommissioningComplete = tasks.get(0);
		taskProperties = approveCommissioningComplete.getProperties();

		assertEquals(
				"lysewf:mccCommissioningPackagesApproveCommissioningCompleteUserTask",
				approveCommissioningComplete.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.COMMISSIONING_FOR_APPROVAL
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, approveCommissioningComplete,
				taskProperties);

		transitionWithOutcome(
				approveCommissioningComplete,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_COMMISSIONING_COMPLETE_USER_TASK_OUTCOME,
				MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome.APPROVED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		// Only reached because trial run was true: after commissioning approval the item is
		// TRIAL_RUN_FOR_APPROVAL with a trial-run approval task for the company user.
		WorkflowTask approveTrialRun = tasks.get(0);
		taskProperties = approveTrialRun.getProperties();

		assertEquals(
				"lysewf:mccCommissioningPackagesApproveTrialRunUserTask",
				approveTrialRun.getName());
		assertEquals(
				MCCCommissioningPackagesStatus.TRIAL_RUN_FOR_APPROVAL
						.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesCommissioningPackages(
				mccCommissioningPackagesItem, approveTrialRun, taskProperties);

		transitionWithOutcome(
				approveTrialRun,
				LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_TRIAL_RUN_USER_TASK_OUTCOME,
				MCCCommissioningPackagesApproveTrialRunUserTaskOutcome.APPROVED
						.getValue());

		// Approving the trial run sets both the commissioning item and its MC item to
		// READY_FOR_TAKE_OVER, the same end state the no-trial-run path reaches.
		assertEquals(
				MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue(),
				(String) _nodeService.getProperty(
						mccCommissioningPackagesItem,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));

		assertEquals(
				MCCPackagesStatus.READY_FOR_TAKE_OVER.getValue(),
				_nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveTakeOver = tasks.get(0);
		taskProperties = approveTakeOver.getProperties();

		assertEquals("lysewf:mccPackagesApproveTakeOverUserTask",
				approveTakeOver.getName());
		assertEquals(
				MCCPackagesStatus.READY_FOR_TAKE_OVER.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveTakeOver,
				taskProperties);

		transitionWithOutcome(
				approveTakeOver,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_TAKE_OVER_USER_TASK_OUTCOME,
				MCCPackagesApproveTakeOverUserTaskOutcome.APPROVED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		WorkflowTask reportReadyForCompletion = tasks.get(0);
		taskProperties = reportReadyForCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportReadyForCompletionUserTask",
				reportReadyForCompletion.getName());
		assertEquals(MCCPackagesStatus.TAKE_OVER_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportReadyForCompletion, taskProperties);

		transitionWithOutcome(
				reportReadyForCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_READY_FOR_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportReadyForCompletionUserTaskOutcome.REPORT_READY_FOR_COMPLETION
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveCompletion = tasks.get(0);
		taskProperties = approveCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveCompletionUserTask",
				approveCompletion.getName());
		assertEquals(MCCPackagesStatus.COMPLETION_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveCompletion,
				taskProperties);

		transitionWithOutcome(
				approveCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveCompletionUserTaskOutcome.REJECTED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportReadyForCompletion = tasks.get(0);
		taskProperties = reportReadyForCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportReadyForCompletionUserTask",
				reportReadyForCompletion.getName());
		assertEquals(MCCPackagesStatus.COMPLETION_REJECTED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportReadyForCompletion, taskProperties);

		transitionWithOutcome(
				reportReadyForCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_READY_FOR_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportReadyForCompletionUserTaskOutcome.REPORT_READY_FOR_COMPLETION
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveCompletion = tasks.get(0);
		taskProperties = approveCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveCompletionUserTask",
				approveCompletion.getName());
		assertEquals(MCCPackagesStatus.COMPLETION_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveCompletion,
				taskProperties);

		transitionWithOutcome(
				approveCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveCompletionUserTaskOutcome.APPROVED.getValue());

		// Final approval of completion ends the MC workflow started at the beginning of this test
		// and clears the item's workflow id.
		assertProcessEnded(workflowInstanceId);

		workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertNull(workflowId);

		assertEquals(
				MCCPackagesStatus.COMPLETION_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

	}

	@Test
	public void testDeleteMCCPackages() throws JSONException {

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();

		_authenticationComponent.setCurrentUser(contractorUser);

		// Starts through the base startWorkflow helper, which returns a result map; its workflows
		// entry is parsed as a JSON array that must hold exactly one entry with a workflowId.
		Map<String, Object> jsonResult = startWorkflow(mccPackagesItem);
		assertNotNull(jsonResult);
		assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows")
				.toString());
		assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		assertNotNull("Workflow ID is empty", workflowId);

		_authenticationComponent.setCurrentUser(companyUser);

		// Deleting an item with a running workflow is refused; when the refusal comes as an
		// AlfrescoRuntimeException its message must name the ongoing workflow.
		try {
			_nodeService.deleteNode(mccPackagesItem);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e
					.getMessage()
					.contains(
							"Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// Removing the workflow itself must leave no trace: getWorkflowById returns null for the
		// deleted id.
		workflowService.deleteWorkflow(workflowId);

		assertNull(
				"Workflow still exists after deleting datalist item",
				workflowService.getWorkflowById(workflowId));

	}

	@Test
	public void testDeleteMCCCommissioningPackages() throws JSONException {

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();

		_authenticationComponent.setCurrentUser(contractorUser);

		String workflowInstanceId = start(mccPackagesItem);
		String workflowId = (String) _nodeService.getProperty(mccPackagesItem,
				LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		_authenticationComponent.setCurrentUser(contractorUser);
		List<WorkflowTask> tasks = workflowService
				.getPooledTasks(contractorUser);
		List<WorkflowTask> noTasks = workflowService
				.getPooledTasks(companyUser);

		WorkflowTask reportFATFinished = tasks.get(0);
		Map<QName, Serializable> taskProperties = reportFATFinished
				.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals("lysewf:mccPackagesReportFATFinishedUserTask",
				reportFATFinished.getName());
		assertEquals(MCCPackagesStatus.READY_FOR_FAT.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertTaskPropertiesMCPackages(mccPackagesItem, reportFATFinished,
				taskProperties);

		List<AssociationRef> datalistAttachment = _nodeService
				.getTargetAssocs(mccPackagesItem,
						LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());

		attachFile(_siteService.getContainer(site.getShortName(),
				"documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		Date date = new Date();
		reportFATFinished.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));

		reportFATFinished.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));

		transitionWithOutcome(
				reportFATFinished,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME,
				MCCPackagesReportFATFinishedUserTaskOutcome.REPORT_FAT_FINISHED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveFAT = tasks.get(0);
		taskProperties = approveFAT.getProperties();

		assertEquals("lysewf:mccPackagesApproveFATUserTask",
				approveFAT.getName());
		assertEquals(MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveFAT,
				taskProperties);

		date = new Date();
		approveFAT.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));

		approveFAT.getProperties().put(
				LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, date);
		assertEquals(date,
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));

		transitionWithOutcome(approveFAT,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME,
				MCCPackagesApproveFATUserTaskOutcome.REJECTED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportFATFinished = tasks.get(0);
		taskProperties = reportFATFinished.getProperties();

		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertEquals("lysewf:mccPackagesReportFATFinishedUserTask",
				reportFATFinished.getName());
		assertEquals(MCCPackagesStatus.FAT_REJECTED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));

		transitionWithOutcome(
				reportFATFinished,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME,
				MCCPackagesReportFATFinishedUserTaskOutcome.REPORT_FAT_FINISHED
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveFAT = tasks.get(0);
		taskProperties = approveFAT.getProperties();

		assertEquals("lysewf:mccPackagesApproveFATUserTask",
				approveFAT.getName());
		assertEquals(MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem, approveFAT,
				taskProperties);

		transitionWithOutcome(approveFAT,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME,
				MCCPackagesApproveFATUserTaskOutcome.APPROVED.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		WorkflowTask reportMechanicalCompletion = tasks.get(0);
		taskProperties = reportMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.FAT_APPROVED.getValue(),
				(String) _nodeService.getProperty(mccPackagesItem,
						LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		WorkflowTask approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.REJECTED
						.getValue());

		_authenticationComponent.setCurrentUser(contractorUser);

		tasks = workflowService.getPooledTasks(contractorUser);
		noTasks = workflowService.getPooledTasks(companyUser);

		reportMechanicalCompletion = tasks.get(0);
		taskProperties = reportMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask",
				reportMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				reportMechanicalCompletion, taskProperties);

		transitionWithOutcome(
				reportMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE
						.getValue());

		_authenticationComponent.setCurrentUser(companyUser);

		tasks = workflowService.getPooledTasks(companyUser);
		noTasks = workflowService.getPooledTasks(contractorUser);

		approveMechanicalCompletion = tasks.get(0);
		taskProperties = approveMechanicalCompletion.getProperties();

		assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask",
				approveMechanicalCompletion.getName());
		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());

		assertTaskPropertiesMCPackages(mccPackagesItem,
				approveMechanicalCompletion, taskProperties);

		approveMechanicalCompletion.getProperties().put(
				LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
				commissioningPackagesNodeRef);

		transitionWithOutcome(
				approveMechanicalCompletion,
				LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
				MCCPackagesApproveMechanicalCompletionUserTaskOutcome.APPROVED
						.getValue());

		assertEquals(MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED
				.getValue(), (String) _nodeService.getProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS));

		// The commissioning workflow is started through the JSON-returning helper so its
		// workflowId can be read back for deletion.
		Map<String, Object> jsonResult1 = startWorkflow(mccCommissioningPackagesItem);
		assertNotNull(jsonResult1);
		assertNotNull(jsonResult1.get("workflows"));
		JSONArray jsonWorkflows1 = new JSONArray(jsonResult1.get("workflows")
				.toString());
		assertEquals(1, jsonWorkflows1.length());
		JSONObject jsonWorkflow1 = (JSONObject) jsonWorkflows1.get(0);
		assertNotNull(jsonWorkflow1);
		String workflowId1 = jsonWorkflow1.getString("workflowId");
		assertNotNull("Workflow ID is empty", workflowId1);

		_authenticationComponent.setCurrentUser(companyUser);

		try {
			_nodeService.deleteNode(mccCommissioningPackagesItem);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e
					.getMessage()
					.contains(
							"Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		// A second delete attempt with the workflow still running must be refused in the same way.
		try {
			_nodeService.deleteNode(mccCommissioningPackagesItem);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e
					.getMessage()
					.contains(
							"Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}

		workflowService.deleteWorkflow(workflowId1);

		assertNull(
				"Workflow still exists after deleting datalist item",
				workflowService.getWorkflowById(workflowId1));

		// After the commissioning workflow is deleted, the item itself can be deleted and no
		// longer exists.
		_nodeService.deleteNode(mccCommissioningPackagesItem);

		Assert.assertFalse(_nodeService.exists(mccCommissioningPackagesItem));

	}

	/**
	 * Asks the workflow service whether the current user may edit ref, inside a transaction, and
	 * fails unless the answer equals yesno.
	 */
	private void assertCanEdit(final NodeRef ref, final boolean yesno) {
		transactionHelper
				.doInTransaction(
						new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
							@Override
							public Void execute() throws Throwable {
								assertTrue(lyseWorkflowService.canEdit(ref) == yesno);
								return null;
							}
						});
	}

	/**
	 * Shorthand for expecting the item to be editable.
	 */
	private void assertCanEdit(final NodeRef ref) {
		assertCanEdit(ref, true);
	}

	@Test
	public void canEditForCertainStatuses() throws Exception {
		// Runs as the contractor, who belongs to the contract group linked to every new MC item.
		AuthenticationUtil.setFullyAuthenticatedUser(contractorUser);

		NodeRef ref = createMCCPackages();

		assertCanEdit(ref);

		// Statuses are written straight onto the node, bypassing the workflow, so each canEdit
		// answer depends only on the status and whether a workflow is running.
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.READY_FOR_FAT.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.FAT_FOR_APPROVAL.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.FAT_REJECTED.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
						.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED.getValue());
		assertCanEdit(ref);

		// The same statuses are checked again once a workflow is running; all of them must still
		// allow editing.
		String wfId = start(ref);
		Assert.assertNotNull(wfId);

		assertCanEdit(ref);

		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.READY_FOR_FAT.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.FAT_FOR_APPROVAL.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.FAT_REJECTED.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL
						.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED.getValue());
		assertCanEdit(ref);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue());
		// With a workflow running, MECHANICAL_COMPLETION_APPROVED and FAT_APPROVED must block
		// editing.
		assertCanEdit(ref, false);
		_nodeService.setProperty(ref, LyseModel.PROP_MCC_PACKAGES_STATUS,
				MCCPackagesStatus.FAT_APPROVED.getValue());
		assertCanEdit(ref, false);

	}

	@Test
	public void selectedContractGroupGetWriteAccessAfterWFStart() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(contractorUser);
		NodeRef ref = createMCCPackages();

		// The workflow starts while contractorUser, the only member of the contract group at that
		// point, is running.
		start(ref);

		// A user created after the start and added only to the contract group; since this user did
		// not exist at start time, the write access checked below must come through the group.
		String username = GUID.generate();
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();

		NodeRef user = createUser(username);
		assertNotNull(user);

		_authorityService.addAuthority(contractorGroup, username);

		AuthenticationUtil.setFullyAuthenticatedUser(username);

		// The new user must be granted Write on the MC item while its workflow runs.
		assertEquals(AccessStatus.ALLOWED,
				_permissionService.hasPermission(ref, "Write"));

		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());

		// Switches back to admin so the temporary user can be deleted.
		deleteUser(username);
	}


	@Test
	public void startMCCCommissioningPackageWorkflowWithMCPackageWithNoWorkflowButCorrectStatusSorryForLongMethodName() {

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccPackagesItem = createMCCPackages();
		// The status is forced to MECHANICAL_COMPLETION_APPROVED without any workflow, and the
		// null workflow id confirms none was started.
		_nodeService.setProperty(mccPackagesItem,
				LyseModel.PROP_MCC_PACKAGES_STATUS,
				LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue());
		assertNull(_nodeService.getProperty(mccPackagesItem, LyseDatalistModel.PROP_WORKFLOW_ID));

		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

		// Only a leading run of digits is stripped here, so digits inside the item name stay in
		// the expected text; for example "123 abc 4" becomes " abc 4".
		String message = (new WebScriptException(
				"error.mcc_package_not_in_workflow", new Object[]{_nodeService.getProperty(mccPackagesItem, ContentModel.PROP_NAME)})).getMessage()
				.replaceAll("^\\d*", "");

		expectedEx.expect(WebScriptException.class);
		expectedEx.expectMessage(message);

		// The MC status alone is not enough: the commissioning start must fail because the linked
		// MC item has no running workflow.
		start(mccCommissioningPackagesItem);

	}

	/**
	 * Checks the task's link back to nodeRef via the task's own map, then compares each MC field,
	 * status included, between the node and the supplied map; callers pass task.getProperties(),
	 * so both reads use the same map.
	 */
	private void assertTaskPropertiesMCPackages(NodeRef nodeRef,
			WorkflowTask task, Map<QName, Serializable> taskProperties) {
		assertEquals(nodeRef,
				task.getProperties().get(
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_AREA),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_AREA));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_MC_FORECAST),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_MC_PLANNED),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_PACKAGES_STATUS),
				taskProperties.get(LyseModel.PROP_MCC_PACKAGES_STATUS));
	}

	/**
	 * Commissioning counterpart of the MC check: link back, trial run, area, status and the
	 * commissioning package field must match the node.
	 */
	private void assertTaskPropertiesCommissioningPackages(NodeRef nodeRef,
			WorkflowTask task, Map<QName, Serializable> taskProperties) {
		assertEquals(nodeRef,
				task.getProperties().get(
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN),
				taskProperties
						.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN));
		assertEquals(_nodeService.getProperty(nodeRef,
				LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA), taskProperties
				.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA));
		assertEquals(
				_nodeService.getProperty(nodeRef,
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS),
				taskProperties
						.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
		assertEquals(
				_nodeService
						.getProperty(
								nodeRef,
								LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE),
				taskProperties
						.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE));
	}

	/**
	 * Looks up the "MC packages" list in the MC site's dataLists container, creates an item there
	 * and records it in packagesNodeRef1 for later commissioning items to link to.
	 */
	private NodeRef createMCCPackages() {

		// Fails the calling test at once when the MC site has lost its dataLists container, before
		// any lookup is attempted.
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		NodeRef datalistContainer = _siteService.getContainer(
				site.getShortName(), "dataLists");
		NodeRef mccPackagesDatalist = projectService.getDataListByName(
				datalistContainer, "MC packages");

		packagesNodeRef1 = createMCCPackagesItem(mccPackagesDatalist);

		return packagesNodeRef1;

	}

	/**
	 * Creates an item in the "Commissioning packages" list of the MC site; it is linked to
	 * packagesNodeRef1, so an MC item must exist first.
	 */
	private NodeRef createMCCCommissioningPackages() {

		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		NodeRef datalistContainer = _siteService.getContainer(
				site.getShortName(), "dataLists");
		NodeRef mccCommissioningPackagesDatalist = projectService
				.getDataListByName(datalistContainer, "Commissioning packages");

		commissioningPackagesNodeRef = createMCCCommissioningPackagesItem(mccCommissioningPackagesDatalist);

		return commissioningPackagesNodeRef;

	}

	private NodeRef createCivilPunchlist() {

		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		// The civil punch list is looked up in siteCivil's dataLists container, under the name
		// "Punch list".
		NodeRef datalistContainer = _siteService.getContainer(
				siteCivil.getShortName(), "dataLists");
		NodeRef punchList = projectService.getDataListByName(
				datalistContainer, "Punch list");
		NodeRef punchlistNodeRef = createCivilPunchlistItem(punchList);

		return punchlistNodeRef;
	}

	/**
	 * Creates a civil punch item with category PA in its own committed transaction; the counter
	 * test links it to an MC item.
	 */
	private NodeRef createCivilPunchlistItem(final NodeRef punchList) {

		final PropertyMap properties = new PropertyMap();

		// The map is filled inside the callback, so a retried attempt simply overwrites the same
		// keys.
		RetryingTransactionHelper.RetryingTransactionCallback<NodeRef> creator = new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {

				properties.put(LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS,
						CivilPunchReviewStatus.DRAFT);

				properties.put(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION,
						"Punch smakar bra.");
				properties.put(LyseModel.PROP_CIVIL_PUNCH_CATEGORY, "PA");
				properties.put(LyseModel.PROP_CIVIL_PUNCH_TYPE, "Cederlundhs");
				properties.put(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, new Date());

				NodeRef punchlistItemNodeRef = _nodeService
						.createNode(
								punchList,
								ContentModel.ASSOC_CONTAINS,
								QName.createQName(GUID.generate()),
								LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST,
								properties).getChildRef();

				return punchlistItemNodeRef;

			}
		};

		// readOnly false and requiresNew true: the item is committed in a separate write
		// transaction before the method returns, so later calls in the test see it.
		NodeRef punchlistItemNodeRef = transactionHelper.doInTransaction(
				creator, false, true);

		return punchlistItemNodeRef;

	}

	private NodeRef createPunchlist() {

		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		// The PB punch list is looked up in siteEPC under "Punch List", spelled with a capital L,
		// unlike the civil list.
		NodeRef datalistContainer = _siteService.getContainer(
				siteEPC.getShortName(), "dataLists");
		NodeRef punchList = projectService.getDataListByName(
				datalistContainer, "Punch List");
		NodeRef punchlistNodeRef = createPunchlistItem(punchList);

		return punchlistNodeRef;
	}

	/**
	 * Same pattern as the civil variant, creating a punch item with category PB and an MC package
	 * text value.
	 */
	private NodeRef createPunchlistItem(final NodeRef punchList) {

		final PropertyMap properties = new PropertyMap();

		RetryingTransactionHelper.RetryingTransactionCallback<NodeRef> creator = new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {

				properties.put(LyseModel.PROP_PUNCH_REVIEW_STATUS,
						PunchReviewStatus.DRAFT);

				properties.put(LyseModel.PROP_PUNCH_DESCRIPTION,
						"Punch smakar bra.");
				properties.put(LyseModel.PROP_PUNCH_CATEGORY, "PB");
				properties.put(LyseModel.PROP_PUNCH_MC_PACKAGE,
						"MC package for punch");
				properties.put(LyseModel.PROP_PUNCH_TYPE, "Cederlundhs");
				properties.put(LyseModel.PROP_PUNCH_DUE_DATE, new Date());

				NodeRef punchlistItemNodeRef = _nodeService
						.createNode(
								punchList,
								ContentModel.ASSOC_CONTAINS,
								QName.createQName(GUID.generate()),
								LyseDatalistModel.TYPE_PUNCH_LIST, properties)
						.getChildRef();

				return punchlistItemNodeRef;

			}
		};

		NodeRef punchlistItemNodeRef = transactionHelper.doInTransaction(
				creator, false, true);

		return punchlistItemNodeRef;

	}

	/**
	 * Creates a new MC item with FAT on and all planning dates set, attaches a fresh document and
	 * links the contract group, all in one committed transaction.
	 */
	private NodeRef createMCCPackagesItem(final NodeRef mccPackagesDatalist) {

		final PropertyMap properties = new PropertyMap();
		RetryingTransactionHelper.RetryingTransactionCallback<NodeRef> creator = new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				// Each item starts in NEW; starting its workflow moves it to READY_FOR_FAT because
				// the FAT flag below is true.
				properties.put(LyseModel.PROP_MCC_PACKAGES_STATUS,
						MCCPackagesStatus.NEW);
				properties.put(LyseModel.PROP_MCC_PACKAGES_AREA, "Area 51");
				properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST,
						new Date());
				properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED,
						new Date());
				properties
						.put(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, new Date());
				properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE,
						"mc packaged LUL");
				properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED,
						new Date());
				properties.put(LyseModel.PROP_MCC_PACKAGES_FAT, true);
				// A random GUID association name keeps sibling items under the list from clashing.
				NodeRef packagesNodeRef = _nodeService
						.createNode(
								mccPackagesDatalist,
								ContentModel.ASSOC_CONTAINS,
								QName.createQName(GUID.generate()),
								LyseDatalistModel.TYPE_MCC_PACKAGES,
								properties).getChildRef();

				// The attachment is a new document in the MC site's library; the tests later
				// assert the item's attachments association is not empty.
				NodeRef attachment = createDocument(_siteService.getContainer(
						site.getShortName(), "documentLibrary"),
						GUID.generate());
				assertNotNull(attachment);
				_nodeService.createAssociation(packagesNodeRef, attachment,
						LyseDatalistModel.ASSOC_ATTACHMENTS);

				// Links contractorGroupNodeRef, set in beforeClassSetup, as the item's contract;
				// the write-access test depends on this link.
				_nodeService.createAssociation(packagesNodeRef,
						contractorGroupNodeRef,
						LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);

				return packagesNodeRef;
			}
		};

		NodeRef packagesNodeRef = transactionHelper.doInTransaction(creator,
				false, true);

		return packagesNodeRef;

	}

	/**
	 * Creates a commissioning item with status START and trial run on, attaches a document and
	 * links it to the current MC item, in one committed transaction.
	 */
	private NodeRef createMCCCommissioningPackagesItem(
			final NodeRef mccCommissioningDatalist) {

		final PropertyMap properties = new PropertyMap();

		RetryingTransactionHelper.RetryingTransactionCallback<NodeRef> creator = new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {

				properties
						.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS,
								MCCCommissioningPackagesStatus.START);
				properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA,
						"Area 51");
				// Trial run defaults to true on the item; the tests override it on the
				// approve-commissioning task to choose the path.
				properties.put(
						LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN,
						true);
				properties
						.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE,
								"commissioning packaged LUL");

				NodeRef commissioningNodeRef = _nodeService
						.createNode(
								mccCommissioningDatalist,
								ContentModel.ASSOC_CONTAINS,
								QName.createQName(GUID.generate()),
								LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
								properties).getChildRef();

				NodeRef attachment = createDocument(_siteService.getContainer(
						site.getShortName(), "documentLibrary"),
						GUID.generate());
				assertNotNull(attachment);
				_nodeService.createAssociation(commissioningNodeRef,
						attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

				// packagesNodeRef1 is read when the callback runs, so it must already hold the MC
				// item made by createMCCPackages in the same test.
				_nodeService
						.createAssociation(
								commissioningNodeRef,
								packagesNodeRef1,
								LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

				return commissioningNodeRef;
			}
		};

		NodeRef commissioningNodeRef = transactionHelper.doInTransaction(
				creator, false, true);
		return commissioningNodeRef;

	}

	/**
	 * Starts the item's workflow through the workflow service in a new write transaction and
	 * returns the instance id; exceptions thrown by the service propagate, which the
	 * ExpectedException tests rely on.
	 */
	private String start(final NodeRef nodeRef) {
		RetryingTransactionHelper.RetryingTransactionCallback<String> starter = new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(nodeRef);
			}
		};

		// requiresNew true commits the start on its own, so the item's PROP_WORKFLOW_ID and the
		// new pooled tasks are visible right after this returns.
		String workflowInstanceId = transactionHelper.doInTransaction(starter,
				false, true);
		return workflowInstanceId;
	}
}
