/*
 * Integration tests that drive the variation-order workflow end to end in a running repository,
 * one test per route through it. Before each test, setup builds a fresh private project site and
 * two new users, one in the site's contractor role group and one in its company role group. Each
 * test then creates an item in the site's VO-VOR data list, starts the workflow on it, and
 * switches the current user between the two. At each step a pooled task's properties and
 * associations are edited and the task is completed through the base class's transition helper.
 * The test then checks the item's status, copied values, attachment counts, locks, attachment
 * folders and, at the end, that the process has finished.
 */
package no.quanolia.alfresco.repo.it.workflow;

import static java.util.Collections.singletonList;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.VariationOrderType;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ApproveContrasignedDisputedVariationOrderTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ApproveContrasignedVariationOrderTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ApproveVorTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ContrasignDisputedVariationOrderTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ContrasignVariationOrderTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.EnterVorTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.VariationOrderStatus;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Alfresco test runner with the Remote annotation runs these tests inside the repository at
 * the configured endpoint. The node, site, authority and workflow services used below therefore
 * act on real nodes and real workflow instances, not on mocks.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class VariationOrderWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Workflow definition name, engine prefix included, passed to deleteWorkflows in setup before
	 * any fixture is created.
	 */
	private static final String WORKFLOW_NAME = "activiti$variationOrderRequest";
	/**
	 * Revision written on every new item by createDatalistItem and later compared on tasks and
	 * items. SECOND_REVISION is used only by the return-to-contractor test, which raises the
	 * revision on the approval task.
	 */
	private static final String FIRST_REVISION = "01";
	private static final String SECOND_REVISION = "02";
	/**
	 * Used here only for the setup entry and exit messages and for a trace of the signed document
	 * reference in testVO.
	 */
	public static final Logger logger = Logger.getLogger(VariationOrderWorkflowIntegrationTest.class);

	/**
	 * Recreated before every test, because JUnit makes a new instance and runs setup for each test
	 * method. The data list container, the VO-VOR list and the document library used for
	 * attachments are all looked up from this site.
	 */
	private SiteInfo site;

	/**
	 * Set in setup with a millisecond suffix, so each run works with newly created users rather
	 * than ones left in the repository by earlier runs.
	 */
	private String contractorUser;
	private String companyUser;

	/**
	 * Person nodes returned by createUser. In this class they are only asserted to be non-null.
	 */
	private NodeRef contractorUserNodeRef;

	private NodeRef companyUserNodeRef;

	/**
	 * Runs as admin because it creates a site, users and group memberships. It ends by clearing
	 * the security context, so the tests start with no current user.
	 */
	@Before
	public void setup() {
		logger.info("Enter setup");
		// Run setup as admin
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		// Called with only the definition name, while admin is current and before the new site or
		// users exist.
		deleteWorkflows(WORKFLOW_NAME);

		// The timestamp in the short name keeps each test's site distinct. The site is private and
		// of the project type, and the tests depend on that site already holding a dataLists
		// container with a VO-VOR list.
		site = createSite("contractor-project", "VOTest" + System.currentTimeMillis(),
				SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(site);

		contractorUser = "contractor" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);
		Assert.assertNotNull(contractorUserNodeRef);

		companyUser = "company" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);
		Assert.assertNotNull(companyUserNodeRef);

		// Looks up the group behind the site role SiteContractorRep. If the site has no such role
		// the result is null, and the assertion stops setup before any membership is added.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(),
				"SiteContractorRep");
		Assert.assertNotNull(siteContractorRepGroupShortName);
		// The tests fetch work with getPooledTasks for this user, so finding the contractor's
		// tasks depends on this membership.
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);

		// Same lookup for the company role, SiteCompanyRep. The tests call getPooledTasks with
		// companyUser to find the company's tasks.
		String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(),
				"SiteCompanyRep");
		Assert.assertNotNull(siteCompanyRepGroupShortName);
		_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

		// With no user left set, every test calls setCurrentUser before its first service call.
		// The user it picks becomes the one the item is created as.
		_authenticationComponent.clearCurrentSecurityContext();

		logger.info("Exit setup");
	}

	/**
	 * Finds the site's VO-VOR data list and delegates to the two-argument overload. It must run
	 * after setup, because it reads the site field.
	 */
	private NodeRef createDatalistItem(VariationOrderType type) {

		// Fails with an explicit message when the site has no dataLists container, instead of a
		// later null error from getContainer.
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}

		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		Assert.assertNotNull(datalistContainer);
		// The list is found by its name, VO-VOR. After every step that adds an attachment, the
		// tests expect the same name on the folder that holds each item's attachment folder.
		NodeRef vorDatalist = projectService.getDataListByName(datalistContainer, "VO-VOR");
		Assert.assertNotNull(vorDatalist);

		return createDatalistItem(vorDatalist, type);

	}

	/**
	 * Builds the property map inside a new read-write transaction and creates the item as a child
	 * of the given list. Asserts that the created reference is non-null and returns it. Both
	 * arguments are asserted non-null before any repository work starts.
	 */
	private NodeRef createDatalistItem(final NodeRef datalistNodeRef, final VariationOrderType type) {
		Assert.assertNotNull(datalistNodeRef);
		Assert.assertNotNull(type);

		// Declared outside the callback and final, so the anonymous callback can fill it. If the
		// helper retries the callback, each put overwrites the same key, so a retry ends with the
		// same set of properties.
		final PropertyMap properties = new PropertyMap();
		// The flags false and true ask RetryingTransactionHelper for a read-write transaction that
		// is always new. The item is therefore committed when this call returns, before any test
		// starts a workflow on it.
		NodeRef dlItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(WorkflowModel.PROP_DUE_DATE, new Date());
				properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, new Date());
				properties.put(LyseDatalistModel.PROP_VOR_TYPE, type.getValue());
				// The draft status follows the type. VARIATION_ORDER gives VO_DRAFT, and any other
				// type, such as VARIATION_ORDER_REQUEST, gives VOR_DRAFT. Each test asserts this
				// value right after creating its item.
				properties.put(LyseDatalistModel.PROP_VOR_STATUS,
						VariationOrderType.VARIATION_ORDER.equals(type) ? VariationOrderStatus.VO_DRAFT.getValue()
								: VariationOrderStatus.VOR_DRAFT.getValue());
				// Heading and description carry the creation time in milliseconds. testVO later
				// overwrites both through the sign task and expects the new texts on the item.
				properties.put(LyseDatalistModel.PROP_VOR_HEADING, "VOR heading " + System.currentTimeMillis());
				properties.put(LyseDatalistModel.PROP_VOR_DESCRIPTION, "VOR description " + System.currentTimeMillis());
				properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, "consequence");
				// Math.random returns a value in [0, 1), so each cost is a Double in [0,
				// 1,000,000). The request tests overwrite both costs with Long values on the entry
				// task before asserting them.
				properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, Math.random() * 1_000_000);
				properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, Math.random() * 1_000_000);
				properties.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, "consequence");
				properties.put(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, "Foobar?");
				// Stored explicitly as null. testVO asserts that the date is still null after the
				// workflow starts and set after the first completed task. The request tests assert
				// it is set after submission.
				properties.put(LyseDatalistModel.PROP_VOR_DATE, null);
				// Every item starts at revision 01. testVO, testVOR_VO and the
				// return-to-contractor test all compare against this value.
				properties.put(LyseDatalistModel.PROP_VOR_REVISION, FIRST_REVISION);

				// A freshly generated GUID as the child association name keeps sibling names in
				// the list distinct across repeated calls.
				return _nodeService
						.createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS,
								QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM,
								properties)
						.getChildRef();
			}
		}, false, true);
		Assert.assertNotNull(dlItem);
		return dlItem;
	}

	/**
	 * Company-initiated variation order. The company signs with an attached document and edited
	 * texts, the contractor contrasigns with a second document, and the company approves. The
	 * process then ends with the item at VO_CLOSED and its workflow id removed.
	 */
	@Test
	public void testVO() {
		Assert.assertNotNull(companyUser);
		_authenticationComponent.setCurrentUser(companyUser);
		// Created while the company user is current, so that user is the item's creator when the
		// workflow is started.
		NodeRef vorNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER);
		Assert.assertNotNull(vorNodeRef);

		Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS),
				LyseWorkflowModel.VariationOrderStatus.VO_DRAFT.getValue());

		// Starting the workflow alone must not advance the status. The next assertion expects
		// VO_DRAFT still, and only the completed sign task moves it to VO.
		startWorkflow(vorNodeRef);

		Assert.assertEquals(VariationOrderStatus.VO_DRAFT.getValue(),
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS));

		// The workflow id is read back from the item, which shows that starting the workflow
		// stored it there. The last lines of this test expect the property to be null once the
		// process has ended.
		String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNotNull(workflowId);
		Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
		// A VO item's start task description must contain "VO:", while the request tests check for
		// "VOR:". Because "VOR:" does not contain "VO:", the two checks distinguish the types.
		Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
				.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VO:"));

		Assert.assertNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_DATE));

		// Exactly one pooled task for the company user, because a VO goes straight to the
		// company's sign task.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:vorSignVariationOrderTask", task.getName());

		// Associations to add are keyed by association QName and map to lists of nodes. Here the
		// signed-document association of the sign task gets one new document from the document
		// library.
		Map<QName, List<NodeRef>> addedAssociations = new HashMap<>();
		NodeRef signedDocument = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc");
		logger.trace("Signed document nodeRef: " + signedDocument);
		addedAssociations.put(LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT, singletonList(signedDocument));

		String newHeading = "New heading";
		String newDescription = "New description";
		// New heading and description, with the revision kept at 01, are written into the task's
		// own property map. updateTask below stores them, and the item is later expected to carry
		// the same values.
		task.getProperties().put(LyseDatalistModel.PROP_VOR_HEADING, newHeading);
		task.getProperties().put(LyseDatalistModel.PROP_VOR_DESCRIPTION, newDescription);
		task.getProperties().put(LyseDatalistModel.PROP_VOR_REVISION, FIRST_REVISION);

		_authenticationComponent.setCurrentUser(companyUser);
		// The task is replaced by what updateTask returns, so the two assertions after it check
		// the stored values, not just the local map.
		task = workflowService.updateTask(task.getId(), task.getProperties(), addedAssociations, null);

		Assert.assertEquals(newHeading, task.getProperties().get(LyseDatalistModel.PROP_VOR_HEADING));
		Assert.assertEquals(newDescription, task.getProperties().get(LyseDatalistModel.PROP_VOR_DESCRIPTION));

		// Completes the sign task with a null outcome value. It passes VO as the status for the
		// item's status property, and names contractorUser and the contrasign task as what should
		// follow.
		TransitionResult result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
				LyseDatalistModel.PROP_VOR_STATUS, task.getId(), null, VariationOrderStatus.VO.getValue(), null, null,
				contractorUser, "lysewf:vorContrasignVariationOrderTask");

		// Only the pooled task is expected after this step. The result's two per-user task fields
		// stay null, as they do at every hand-over in this test.
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);

		Assert.assertNotNull(result.poolTask);

		// The document added on the sign task must now be the item's one and only signed document.
		List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef,
				LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS);
		Assert.assertNotNull(attachments);
		Assert.assertEquals(1, attachments.size());
		Assert.assertEquals(signedDocument, attachments.get(0).getTargetRef());
		// The modified date and full property map of the signed document are captured now. The
		// checks after each later step compare against them, to show that the workflow did not
		// alter the document.
		Date signedDocumentModifiedDate = (Date) _nodeService.getProperty(signedDocument, ContentModel.PROP_MODIFIED);
		Assert.assertNotNull(signedDocumentModifiedDate);
		Map<QName, Serializable> signedDocumentProperties = _nodeService.getProperties(signedDocument);

		// Confirm VO properties
		Assert.assertEquals(newHeading, _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_HEADING));
		Assert.assertEquals(newDescription, _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_DESCRIPTION));
		Assert.assertEquals(FIRST_REVISION, _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_REVISION));
		// The date that was null at creation has been set by completing the sign task, and the
		// revision is still 01.
		Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_DATE));

		// Confirm that attachments had not changed.
		Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)
				.size() == 1);
		Assert.assertEquals(signedDocument,
				(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)).get(0)
						.getTargetRef());
		Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
		Assert.assertEquals(signedDocumentModifiedDate,
				_nodeService.getProperty((_nodeService.getTargetAssocs(vorNodeRef,
						LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)).get(0).getTargetRef(),
						ContentModel.PROP_MODIFIED));

		// Attach document as contractor user
		addedAssociations = new HashMap<>();
		addedAssociations.put(LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		// The contractor becomes current before updating the contrasign task, which was offered to
		// the contractor's pool.
		_authenticationComponent.setCurrentUser(contractorUser);
		workflowService.updateTask(result.poolTask.getId(), result.poolTask.getProperties(),
				addedAssociations, null);

		// SUBMIT_TO_COMPANY on the contrasign task is expected to give VO_CONTRASIGNED and a
		// company task for approving the contrasigned order.
		result = transition(contractorUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(), ContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
				"lysewf:vorApproveContrasignedVariationOrderTask");

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);

		Assert.assertNotNull(result.poolTask);

		// Test that document is in place.
		Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS)
				.size() > 0);

		// Confirm that attachments had not changed.
		Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)
				.size() == 1);
		// Repeats the earlier signed-document checks after the contrasign step: still one
		// association, same target, same properties and same modified date.
		Assert.assertEquals(signedDocument,
				(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)).get(0)
						.getTargetRef());
		Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
		Assert.assertEquals(signedDocumentModifiedDate,
				_nodeService.getProperty((_nodeService.getTargetAssocs(vorNodeRef,
						LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)).get(0).getTargetRef(),
						ContentModel.PROP_MODIFIED));

		// APPROVE, with null for the next user and task name, is expected to close the order at
		// VO_CLOSED with no further task.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(), ApproveContrasignedVariationOrderTaskOutcome.APPROVE.getValue(),
				VariationOrderStatus.VO_CLOSED.getValue(), null, null, null, null);

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);

		// A null pool task, along with the two null per-user tasks, means no work remains on the
		// process.
		Assert.assertNull(result.poolTask);

		attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS);
		Assert.assertNotNull(attachments);
		Assert.assertEquals(1, attachments.size());
		// After approval every contrasigned document must carry the locked aspect. With the single
		// document asserted just above, the loop checks that one node.
		for (AssociationRef attachmentRef : attachments) {
			Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
		}

		// The process must have ended. The item's workflow id is read again afterwards and must
		// now be null.
		assertProcessEnded(workflowId);

		workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
	}

	@Test
	public void testVOR_DVO() {
		Assert.assertNotNull(contractorUser);
		_authenticationComponent.setCurrentUser(contractorUser);
		NodeRef vorNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER_REQUEST);
		Assert.assertNotNull(vorNodeRef);

		Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS),
				VariationOrderStatus.VOR_DRAFT.getValue());

		startWorkflow(vorNodeRef);

		Assert.assertEquals(VariationOrderStatus.VOR_DRAFT.getValue(),
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS));

		String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNotNull(workflowId);
		Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
		Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
				.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

		// A request starts at the contractor's entry task, so the contractor's pooled list holds
		// exactly that one task.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertNotNull(tasks);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:vorEntryTask", task.getName());

		// Values for the five consequence fields go onto the entry task. The test then follows
		// them onto the approval task and onto the item.
		Map<QName, Serializable> properties = task.getProperties();
		String vorCostConsequence = "consequence";
		String vorScheduleConsequence = vorCostConsequence;
		String vorConsequenceSchedule = "big consequences";
		// Long literals replace the random Doubles set at creation. assertEquals compares objects,
		// so a Long 1 would not equal a Double 1.0, and the stored type matters as well as the
		// value.
		Long vorCostConsequenceNOK = 1l;
		Long vorCostConsequenceEUR = 2l;
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, vorCostConsequence);
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, vorCostConsequenceNOK);
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, vorCostConsequenceEUR);
		properties.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);
		properties.put(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, vorConsequenceSchedule);

		// A document is added under the item-side attachments association as a task association.
		// After the submit the item holds one attachment and one VOR document.
		Map<QName, List<NodeRef>> addedAssociations = new HashMap<>();
		addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		// attachFile, from the base class, adds a file to the task properties and returns its
		// node. The test later expects that node among the item's attachments, inside a folder
		// named after the item's datalist item ID.
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(task.getId(), properties, addedAssociations, null);

		// SUBMIT_TO_COMPANY from the entry task is expected to set status VOR and give the company
		// an approval task.
		TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
				LyseDatalistModel.PROP_VOR_STATUS, task.getId(),
				EnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VOR.getValue(), null, null, companyUser, "lysewf:vorApprovalTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);

		Assert.assertNotNull(result.poolTask);
		// Submission sets the item's date, as completing the sign task does in the VO route.
		Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_DATE));

		// The five values entered on the entry task must reappear unchanged on the approval task's
		// properties.
		properties = result.poolTask.getProperties();
		Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
		Assert.assertEquals(vorScheduleConsequence, properties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
		Assert.assertEquals(vorConsequenceSchedule, properties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));

		// The same five values must also be stored on the item itself, showing they were copied
		// from the task to the node.
		properties = _nodeService.getProperties(vorNodeRef);
		Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
		Assert.assertEquals(vorScheduleConsequence, properties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
		Assert.assertEquals(vorConsequenceSchedule, properties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));

		// Counts after one submit: one attachment, which must be the node returned by attachFile,
		// and one VOR document.
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		Collection<NodeRef> vorDocs = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_VOR_DOCUMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertEquals(1, vorDocs.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		// The attachment's parent folder is named after the item's datalist item ID, and that
		// folder's parent is named VO-VOR. The same three checks recur after every later step that
		// adds an attachment.
		Serializable datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// As the company, the test changes the cost and schedule consequence texts on the approval
		// task and adds a second attachment before completing it.
		_authenticationComponent.setCurrentUser(companyUser);
		properties = result.poolTask.getProperties();
		vorCostConsequence = "no_consequence";
		vorScheduleConsequence = "no_consequence";
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, vorCostConsequence);
		properties.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);

		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(result.poolTask.getId(), properties, null, null);

		// SIGN_DVO on the approval task turns the request into a disputed order. The status
		// becomes DVO_NEW and the company gets a sign task for it.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(), ApproveVorTaskOutcome.SIGN_DVO.getValue(),
				VariationOrderStatus.DVO_NEW.getValue(), null, null, companyUser,
				"lysewf:vorSignDisputedVariationOrderTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);
		Assert.assertNotNull(result.poolTask);

		properties = result.poolTask.getProperties();
		Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
		// The assignment inside the assertion both sets the expectation and updates the local.
		// After SIGN_DVO both costs must read 0 on the new task, and the later doubling starts
		// from that 0.
		Assert.assertEquals(vorCostConsequenceNOK = 0l,
				properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR = 0l,
				properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
		Assert.assertEquals(vorScheduleConsequence, properties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
		// The schedule-consequence text is expected to be replaced by an empty value on the new
		// task, and the local is updated to match.
		Assert.assertEquals(vorConsequenceSchedule = "", properties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));

		// The item carries the zeroed costs as well, so the reset is not limited to the task.
		properties = _nodeService.getProperties(vorNodeRef);
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));

		List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		List<AssociationRef> vorDocuments = _nodeService.getTargetAssocs(vorNodeRef,
				LyseDatalistModel.ASSOC_VOR_DOCUMENTS);
		Assert.assertNotNull(attachments);
		// Two attachments now, the entry one and the one added on the approval task, and one VOR
		// document. Every attachment has the locked aspect once the request has passed approval.
		Assert.assertEquals(2, attachments.size());
		Assert.assertEquals(1, vorDocuments.size());
		for (AssociationRef attachmentRef : attachments) {
			Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
		}

		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// Attach document as company user
		addedAssociations = new HashMap<>();
		addedAssociations.put(LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		_authenticationComponent.setCurrentUser(companyUser);
		properties = result.poolTask.getProperties();
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// Adds a signed document through the sign task's association and a third attachment
		// through attachFile.
		workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

		// The sign task is completed with a null outcome. The status must stay DVO_NEW and a
		// contrasign task must go to the contractor.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(), null, VariationOrderStatus.DVO_NEW.getValue(), null,
				null, contractorUser,
				"lysewf:vorContrasignDisputedVariationOrderTask");

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);

		dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Third attachment, added on the sign task, in the same folder layout as before.
		Assert.assertEquals(3, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		_authenticationComponent.setCurrentUser(contractorUser);
		addedAssociations = new HashMap<>();
		addedAssociations.put(LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		properties = result.poolTask.getProperties();
		// The locals are both 0 since the zeroing assertions above, so doubling gives 0 * 2 = 0
		// for each currency. Those values are written to the contrasign task and then checked on
		// the next task and on the item.
		vorCostConsequenceNOK = vorCostConsequenceNOK * 2;
		vorCostConsequenceEUR = vorCostConsequenceEUR * 2;
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, vorCostConsequenceNOK);
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, vorCostConsequenceEUR);

		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

		// SUBMIT_TO_COMPANY on the contrasign task is expected to give DVO_CONTRASIGNED and a
		// company approval task.
		result = transition(contractorUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ContrasignDisputedVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.DVO_CONTRASIGNED.getValue(), null, null, companyUser,
				"lysewf:vorApproveContrasignedDisputedVariationOrderTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);
		Assert.assertNotNull(result.poolTask);

		properties = result.poolTask.getProperties();
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));

		properties = _nodeService.getProperties(vorNodeRef);
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));

		dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Fourth attachment, from the contractor's contrasign step.
		Assert.assertEquals(4, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// RETURN_TO_CONTRACTOR from approval sets DVO_RETURNED and sends a new contrasign task
		// back to the contractor.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ApproveContrasignedDisputedVariationOrderTaskOutcome.RETURN_TO_CONTRACTOR
						.getValue(),
				VariationOrderStatus.DVO_RETURNED.getValue(), null, null, contractorUser,
				"lysewf:vorContrasignDisputedVariationOrderTask");

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);

		// The contractor resubmits at once with no edits and no attachment, so the attachment
		// count stays at four until the company's next step.
		result = transition(contractorUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ContrasignDisputedVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.DVO_CONTRASIGNED.getValue(), null, null, companyUser,
				"lysewf:vorApproveContrasignedDisputedVariationOrderTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);
		Assert.assertNotNull(result.poolTask);

		// The company adds the fifth attachment on the approval task before approving.
		_authenticationComponent.setCurrentUser(companyUser);
		properties = result.poolTask.getProperties();
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(result.poolTask.getId(), properties, null, null);

		// APPROVE with no next user or task is expected to give DVO_CLOSED and end the process.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ApproveContrasignedDisputedVariationOrderTaskOutcome.APPROVE.getValue(),
				VariationOrderStatus.DVO_CLOSED.getValue(), null, null, null, null);

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.poolTask);

		// One contrasigned document. It was added on the first contrasign pass, and the
		// resubmission after the return added none.
		attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS);
		Assert.assertNotNull(attachments);
		Assert.assertEquals(1, attachments.size());
		for (AssociationRef attachmentRef : attachments) {
			Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
		}

		dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Five attachments in total: entry, approval, sign, contrasign and the final approval
		// step.
		Assert.assertEquals(5, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		assertProcessEnded(workflowId);
	}

	@Test
	public void testVOR_VO() {
		Assert.assertNotNull(contractorUser);
		_authenticationComponent.setCurrentUser(contractorUser);
		NodeRef vorNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER_REQUEST);
		Assert.assertNotNull(vorNodeRef);

		Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS),
				VariationOrderStatus.VOR_DRAFT.getValue());

		startWorkflow(vorNodeRef);

		Assert.assertEquals(VariationOrderStatus.VOR_DRAFT.getValue(),
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS));

		String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNotNull(workflowId);
		Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
		Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
				.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertNotNull(tasks);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:vorEntryTask", task.getName());

		Map<QName, Serializable> properties = task.getProperties();
		String vorCostConsequence = "consequence";
		String vorScheduleConsequence = vorCostConsequence;
		String vorConsequenceSchedule = "big consequences";
		Long vorCostConsequenceNOK = 1l;
		Long vorCostConsequenceEUR = 2l;
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, vorCostConsequence);
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, vorCostConsequenceNOK);
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, vorCostConsequenceEUR);
		properties.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);
		properties.put(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, vorConsequenceSchedule);

		Map<QName, List<NodeRef>> addedAssociations = new HashMap<>();
		addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(task.getId(), properties, addedAssociations, null);

		TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
				LyseDatalistModel.PROP_VOR_STATUS, task.getId(),
				EnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VOR.getValue(), null, null, companyUser, "lysewf:vorApprovalTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);

		Assert.assertNotNull(result.poolTask);
		Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_DATE));

		properties = result.poolTask.getProperties();
		Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
		Assert.assertEquals(vorScheduleConsequence, properties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
		Assert.assertEquals(vorConsequenceSchedule, properties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));

		properties = _nodeService.getProperties(vorNodeRef);
		Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
		Assert.assertEquals(vorScheduleConsequence, properties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
		Assert.assertEquals(vorConsequenceSchedule, properties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));

		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		Collection<NodeRef> vorDocs = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_VOR_DOCUMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertEquals(1, vorDocs.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		Serializable datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		_authenticationComponent.setCurrentUser(companyUser);
		properties = result.poolTask.getProperties();
		vorCostConsequence = "no_consequence";
		vorScheduleConsequence = "no_consequence";
		properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, vorCostConsequence);
		properties.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);

		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(result.poolTask.getId(), properties, null, null);

		// SIGN_VO on the approval task is expected to set status VO and give the company a sign
		// task for the order.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(), ApproveVorTaskOutcome.SIGN_VO.getValue(),
				VariationOrderStatus.VO.getValue(), null, null, companyUser,
				"lysewf:vorSignVariationOrderTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);
		Assert.assertNotNull(result.poolTask);

		properties = result.poolTask.getProperties();
		Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
		// As in the disputed branch, both costs are expected to be reset to 0 and the schedule
		// text to be emptied. The locals take the new expectations.
		Assert.assertEquals(vorCostConsequenceNOK = 0l,
				properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR = 0l,
				properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
		Assert.assertEquals(vorScheduleConsequence, properties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
		Assert.assertEquals(vorConsequenceSchedule = "", properties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));

		properties = _nodeService.getProperties(vorNodeRef);
		Assert.assertEquals(vorCostConsequenceNOK, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
		Assert.assertEquals(vorCostConsequenceEUR, properties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));

		List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		List<AssociationRef> vorDocuments = _nodeService.getTargetAssocs(vorNodeRef,
				LyseDatalistModel.ASSOC_VOR_DOCUMENTS);
		Assert.assertNotNull(attachments);
		Assert.assertEquals(2, attachments.size());
		Assert.assertEquals(1, vorDocuments.size());
		for (AssociationRef attachmentRef : attachments) {
			Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
		}

		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// Attach document as company user
		addedAssociations = new HashMap<>();
		addedAssociations.put(LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		_authenticationComponent.setCurrentUser(companyUser);
		properties = result.poolTask.getProperties();
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// The revision is set to 01 on the sign task before it is completed, and the item is
		// checked for 01 afterwards.
		properties.put(LyseDatalistModel.PROP_VOR_REVISION, FIRST_REVISION);
		workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

		// The sign task is completed with a null outcome. The status must stay VO and the
		// contractor gets the contrasign task.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(), null, VariationOrderStatus.VO.getValue(), null,
				null, contractorUser,
				"lysewf:vorContrasignVariationOrderTask");

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);

		// Check that attachment exists
		dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(3, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
		// Completing the sign task must have left at least one signed document on the item.
		Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS)
				.size() > 0);
		Assert.assertEquals(FIRST_REVISION, _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_REVISION));

		// Attach document as contractor user
		addedAssociations = new HashMap<>();
		addedAssociations.put(LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		_authenticationComponent.setCurrentUser(contractorUser);
		properties = result.poolTask.getProperties();
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

		// SUBMIT_TO_COMPANY from the contrasign task is expected to give VO_CONTRASIGNED and a
		// company approval task.
		result = transition(contractorUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
				"lysewf:vorApproveContrasignedVariationOrderTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);
		Assert.assertNotNull(result.poolTask);

		Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS)
				.size() > 0);

		// Check that attachment exists
		dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(4, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		// RETURN_TO_CONTRACTOR from approval of the contrasigned order sets VO_RETURNED and sends
		// a new contrasign task to the contractor.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ApproveContrasignedVariationOrderTaskOutcome.RETURN_TO_CONTRACTOR.getValue(),
				VariationOrderStatus.VO_RETURNED.getValue(), null, null, contractorUser,
				"lysewf:vorContrasignVariationOrderTask");

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);

		_authenticationComponent.setCurrentUser(contractorUser);

		// Attach document as contractor user
		addedAssociations = new HashMap<>();
		addedAssociations.put(LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		properties = result.poolTask.getProperties();
		// Fifth attachment, added by the contractor after the return.
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(result.poolTask.getId(), result.poolTask.getProperties(), addedAssociations, null);

		result = transition(contractorUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
				"lysewf:vorApproveContrasignedVariationOrderTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);
		Assert.assertNotNull(result.poolTask);

		// APPROVE with no next user or task is expected to close the order at VO_CLOSED.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				result.poolTask.getId(),
				ApproveContrasignedVariationOrderTaskOutcome.APPROVE.getValue(),
				VariationOrderStatus.VO_CLOSED.getValue(), null, null, null, null);

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.poolTask);

		attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS);
		Assert.assertNotNull(attachments);
		Assert.assertEquals(1, attachments.size());
		for (AssociationRef attachmentRef : attachments) {
			Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
		}

		dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Five attachments: entry, approval, sign, first contrasign, and the contractor's step
		// after the return.
		Assert.assertEquals(5, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("VO-VOR", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

		assertProcessEnded(workflowId);
	}

	@Test
	public void testEnterVor_ApproveVor_returnToContractor() {
		Assert.assertNotNull(contractorUser);
		_authenticationComponent.setCurrentUser(contractorUser);

		NodeRef vorNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER_REQUEST);
		Assert.assertNotNull(vorNodeRef);

		Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS),
				VariationOrderStatus.VOR_DRAFT.getValue());

		startWorkflow(vorNodeRef);

		Assert.assertEquals(VariationOrderStatus.VOR_DRAFT.getValue(),
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS));

		String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNotNull(workflowId);
		Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
		Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
				.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertNotNull(tasks);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:vorEntryTask", task.getName());

		Map<QName, List<NodeRef>> addedAssociations = new HashMap<>();
		addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		// No property edits are made here; only the attachment association is added. The returned
		// task is kept for its id.
		task = workflowService.updateTask(task.getId(), task.getProperties(), addedAssociations, null);

		TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
				LyseDatalistModel.PROP_VOR_STATUS, task.getId(),
				EnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VOR.getValue(), null, null, companyUser, "lysewf:vorApprovalTask");

		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.companyTask);

		Assert.assertNotNull(result.poolTask);
		Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_DATE));

		// Loops over the same one-element list that was passed as the task association, so it
		// checks exactly the added document.
		for (NodeRef vorDoc : (addedAssociations.get(LyseDatalistModel.ASSOC_ATTACHMENTS))) {
			Assert.assertTrue(_nodeService.hasAspect(vorDoc, LyseModel.ASPECT_LOCKED));
		}

		task = result.poolTask;

		_authenticationComponent.setCurrentUser(companyUser);
		Map<QName, Serializable> properties = task.getProperties();

		// The approval task shows the item's starting revision, 01, before the company changes it
		// to 02.
		Assert.assertEquals(FIRST_REVISION, properties.get(LyseDatalistModel.PROP_VOR_REVISION));
		properties.put(LyseDatalistModel.PROP_VOR_REVISION, SECOND_REVISION);

		task = workflowService.updateTask(task.getId(), properties, null, null);

		// RETURN_TO_CONTRACTOR from the approval task is expected to set VOR_RETURNED and hand a
		// new entry task to the contractor.
		result = transition(companyUser, companyUser, contractorUser, vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS,
				task.getId(), ApproveVorTaskOutcome.RETURN_TO_CONTRACTOR.getValue(),
				VariationOrderStatus.VOR_RETURNED.getValue(), null, null, contractorUser,
				"lysewf:vorEntryTask");

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);

		// Once the request is back with the contractor, the same document must no longer carry the
		// locked aspect.
		for (NodeRef vorDoc : (addedAssociations.get(LyseDatalistModel.ASSOC_ATTACHMENTS))) {
			Assert.assertFalse(_nodeService.hasAspect(vorDoc, LyseModel.ASPECT_LOCKED));
		}
	}

	@Test
	public void testEnterVor_saveDraft_withdraw() {
		Assert.assertNotNull(contractorUser);
		_authenticationComponent.setCurrentUser(contractorUser);

		NodeRef vorNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER_REQUEST);
		Assert.assertNotNull(vorNodeRef);

		Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS),
				VariationOrderStatus.VOR_DRAFT.getValue());

		startWorkflow(vorNodeRef);

		Assert.assertEquals(VariationOrderStatus.VOR_DRAFT.getValue(),
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_VOR_STATUS));

		String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNotNull(workflowId);
		Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
		Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
				.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertNotNull(tasks);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:vorEntryTask", task.getName());

		// Null for the next user and task name, as in the other closing steps, since no further
		// task is expected.
		TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
				LyseDatalistModel.PROP_VOR_STATUS, task.getId(),
				EnterVorTaskOutcome.WITHDRAW.getValue(),
				VariationOrderStatus.VOR_WITHDRAWN.getValue(), null, null, null, null);

		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.poolTask);
		Assert.assertNull(result.contractorTask);

		assertProcessEnded(workflowId);
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef datalistItemNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER);
		// startWorkflow returns a map. Its workflows entry is parsed from its string form as a
		// JSON array with one object per started workflow.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);

		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		// getString throws JSONException when the key is missing, and the method declares that
		// exception. The null check that follows guards only the value that was returned.
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);

		// The first delete must be refused while the workflow started above is still running. The
		// message is checked and the workflow is cancelled.
		try {
			// If the delete succeeds, Assert.fail throws an AssertionError. That is not an
			// AlfrescoRuntimeException, so the catch below does not swallow it and the test fails.
			_nodeService.deleteNode(datalistItemNodeRef);
			Assert.fail("Datalist item was deleted while its workflow was still running");
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage()
					.contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
			// The cancel runs only after the refusal message has matched. It ends the workflow so
			// that the second delete can go through.
			workflowService.cancelWorkflow(workflowId);
		}

		// The real delete uses the base class's deleteNode helper, after which the node must no
		// longer exist.
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));

	}

	@Test
	public void replicateToVorDocumentAssoc() throws Exception {
		_authenticationComponent.setCurrentUser(contractorUser);
		NodeRef vorNodeRef = createDatalistItem(VariationOrderType.VARIATION_ORDER_REQUEST);

		startWorkflow(vorNodeRef);

		String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask task = tasks.get(0);
		Assert.assertEquals("lysewf:vorEntryTask", task.getName());

		Map<QName, List<NodeRef>> addedAssociations = new HashMap<>();
		addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
				singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

		Map<QName, Serializable> properties = task.getProperties();
		attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		task = workflowService.updateTask(task.getId(), properties, addedAssociations, null);

		// The transition result is not kept, because the checks below read the item's associations
		// directly.
		transition(contractorUser, companyUser, contractorUser, vorNodeRef,
				LyseDatalistModel.PROP_VOR_STATUS, task.getId(),
				EnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
				VariationOrderStatus.VOR.getValue(), null, null, companyUser, "lysewf:vorApprovalTask");


		List<AssociationRef> vorDocs = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_VOR_DOCUMENTS);
		Assert.assertEquals(1, vorDocs.size());

		List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, attachments.size());
	}
}
