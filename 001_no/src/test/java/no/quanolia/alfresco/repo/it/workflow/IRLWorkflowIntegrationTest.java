/*
 * Integration tests drive the interface requirement review workflow end to end against a running
 * repository. Each test creates a datalist item, starts the workflow on it, and then switches
 * between a definer user and a supplier user to pick up pooled tasks and end them with chosen
 * outcomes. The one-time fixture built in the @Before method is held in static fields so all tests
 * share it: a private project site, two users, and two groups placed in the site's contractor role
 * group. Each test asserts that task properties mirror the item's properties and that edits made
 * on a task reach the item when the task ends. It also checks that the item's review status,
 * attachments, comments and workflow id change as each transition is taken. The current user is
 * set explicitly before each step because pooled-task lookups and node changes run as that user.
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
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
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

/**
 * Runs inside the remote repository through the Alfresco SDK test runner, so the injected services
 * act on live repository state that is not reset between tests.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class IRLWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	
	/**
	 * Workflow definition whose instances are deleted before every test, so the checks for exactly
	 * one pooled task are not disturbed by instances left over from earlier tests or runs.
	 */
	private static final String WORKFLOW_NAME = "activiti$lyseReviewInterfaceRequirements";
	/**
	 * Written on each new item; testApprove later replaces it with a different string to prove
	 * that task edits reach the item.
	 */
	private static final String AREA_SYSTEM = "something";
	
	/**
	 * Static so the fixture built once by beforeClassSetup survives JUnit creating a fresh test
	 * instance for each test method.
	 */
	private static SiteInfo site;
	private static String definerUser;
	private static String supplierUser;
	/**
	 * Group authority names returned by createAuthority; the node refs below are what each item's
	 * definer and supplier associations point at.
	 */
	private static String definerGroup;
	private static String supplierGroup;
	private static NodeRef definerGroupNodeRef;
	private static NodeRef supplierGroupNodeRef;
	/**
	 * The definer's node is read in testApprove for the first and last name used in the expected
	 * comment text.
	 */
	private static NodeRef definerUserNodeRef;
	private static NodeRef supplierUserNodeRef;
	
	/**
	 * Tracks whether the shared fixture exists: beforeClassSetup returns early when
	 * isClassInitialzed is true, and calls disableNotNeededInBeforeClass after building it.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(IRLWorkflowIntegrationTest.class);

	/**
	 * Runs before every test. As admin it first deletes all instances of WORKFLOW_NAME, then
	 * builds the site, users and groups only on the first call. The security context is cleared on
	 * both paths, so each test must set its own current user.
	 */
	@Before
	public void beforeClassSetup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		deleteWorkflows(WORKFLOW_NAME);
		if (initClassHelper.isClassInitialzed()) {
			_authenticationComponent.clearCurrentSecurityContext();
			return;
		}

		// The timestamp suffix keeps the site name unique across runs against the same repository;
		// createIrl later needs this site to hold a dataLists container with the Interface
		// Requirement List.
		site = createSite("interface-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(site);
				
		// Each currentTimeMillis call is separate, so the user and group suffixes need not match;
		// only uniqueness across runs matters.
		definerUser = "definer" + System.currentTimeMillis();
		definerUserNodeRef = createUser(definerUser);
		supplierUser = "supplier" + System.currentTimeMillis();
		supplierUserNodeRef = createUser(supplierUser);
		// Each user belongs to its own group, and both groups go into the site role group. Tasks
		// are then found through getPooledTasks for the group members rather than as direct
		// assignments.
		definerGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceDefiner" + System.currentTimeMillis());
		_authorityService.addAuthority(definerGroup, definerUser);
		String interfaceGroupContainer = _siteService.getSiteRoleGroup(site.getShortName(), "siteInterfaceContractors");
		_authorityService.addAuthority(interfaceGroupContainer, definerGroup);
		supplierGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceSupplier" + System.currentTimeMillis());
		_authorityService.addAuthority(supplierGroup, supplierUser);
		_authorityService.addAuthority(interfaceGroupContainer, supplierGroup);
		
		// Looked up only after the groups exist, because createIrlItem links every new item to
		// these two group nodes.
		supplierGroupNodeRef = _authorityService.getAuthorityNodeRef(supplierGroup);
		definerGroupNodeRef = _authorityService.getAuthorityNodeRef(definerGroup);
		
		// Marks the fixture as built, so later calls take the early return at the top.
		initClassHelper.disableNotNeededInBeforeClass();
		_authenticationComponent.clearCurrentSecurityContext();
	}
	
	/**
	 * Finds the list through projectService by its name and adds one new item to it. The test
	 * fails at once if the site has lost its dataLists container, instead of erroring later on a
	 * missing list.
	 */
	private NodeRef createIrl() {
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		NodeRef irlList = projectService.getDataListByName(datalistContainer, "Interface Requirement List");
		
		NodeRef irlNodeRef = createIrlItem(irlList);
		return irlNodeRef;
	}
	
	/**
	 * Creates the item and its two group associations in one new writable transaction; the
	 * doInTransaction flags mean readOnly false and requiresNew true. Because the PropertyMap is
	 * filled inside the callback, a retry just overwrites the same keys. Status starts as DRAFT
	 * and the due date is a fixed value in the JVM default zone, which the tests compare with the
	 * task due dates.
	 */
	private NodeRef createIrlItem(final NodeRef irlList) {
		final PropertyMap properties = new PropertyMap();
		NodeRef irlNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION, "Requirement specification");
				properties.put(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED, "Documents to be provided");
				properties.put(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES, "Meeting notes goes here...");
				properties.put(LyseModel.PROP_IRL_INCLUDED_IN_MEETING, true);
				properties.put(LyseModel.PROP_IRL_DUE_DATE, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
				properties.put(LyseModel.PROP_IRL_AREA_SYSTEM, AREA_SYSTEM);
				// A random GUID is used as the child association name, so repeated items in the
				// same list never clash on name.
				NodeRef irlNodeRef = _nodeService.createNode(irlList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_IRL_LIST, properties).getChildRef();
				
				// These two associations decide who receives the tasks. As the pooled-task checks
				// in the tests show, definer-side tasks go to the definer group and supplier-side
				// tasks go to the supplier group.
				_nodeService.createAssociation(irlNodeRef, definerGroupNodeRef, LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER);
				_nodeService.createAssociation(irlNodeRef, supplierGroupNodeRef, LyseDatalistModel.ASSOC_IRL_SUPPLIER);
				return irlNodeRef;
			}
		}, false, true);
		return irlNodeRef;
	}
	
	/**
	 * Starts the workflow on the item in its own writable transaction and returns the instance id;
	 * the tests expect the same id to be stored in the item's workflow id property.
	 */
	private String start(final NodeRef irlNodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(irlNodeRef);
			}
		}, false, true);
	}
	
	/**
	 * Full path in which the supplier agrees and delivers, then the definer closes. Along the way
	 * it checks that task edits reach the item and that attachments are filed under a folder named
	 * by the item id. It also checks that removing an attachment adds a comment, and that closing
	 * ends the process and clears the workflow id.
	 */
	@Test
	public void testApprove() throws Exception {
		_authenticationComponent.setCurrentUser(definerUser);
		NodeRef irlNodeRef = createIrl();
		String workflowInstanceId = start(irlNodeRef);
		// Datalist item should have workflow id property set
		_authenticationComponent.setCurrentUser(supplierUser);
		String workflowId = (String)_nodeService.getProperty(irlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);
		
		List<WorkflowTask> tasks = workflowService.getPooledTasks(supplierUser);
		// Exactly one pooled task is expected; this holds only because beforeClassSetup deleted
		// all earlier instances of this workflow.
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionSupplierUserTask = tasks.get(0);
		
		Assert.assertEquals("lysewf:irlToDiscussionSupplierUserTask", toDiscussionSupplierUserTask.getName());
		// Related datalist item
		Assert.assertEquals(irlNodeRef, toDiscussionSupplierUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		// Values from datalist item
		Map<QName, Serializable> taskProperties = toDiscussionSupplierUserTask.getProperties();
		// Each value copied from the item must equal the item's value. The item's due date must
		// also appear as the task's standard due date, so one item value feeds two task
		// properties.
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED), taskProperties.get(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES), taskProperties.get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION), taskProperties.get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(LyseModel.PROP_IRL_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_INCLUDED_IN_MEETING), taskProperties.get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_AREA_SYSTEM), taskProperties.get(LyseModel.PROP_IRL_AREA_SYSTEM));
		// Attach a file to the task
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// Change some properties
		toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES, "Changed this meeting note in toDiscussionSupplierTask");
		// Date.toString gives a value that differs from AREA_SYSTEM, so the later assertions can
		// only pass if the edit was written back.
		String newAreaSystem = new Date().toString();
		toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_IRL_AREA_SYSTEM, newAreaSystem);
		// Compared later with assertEquals, so this exact millisecond value must survive the trip
		// to the item and on to the next task.
		Date newDueDate = new Date();
		toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_IRL_DUE_DATE, newDueDate);
		// End task with AGREE
		transitionWithOutcome(toDiscussionSupplierUserTask, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME, LyseWorkflowModel.ToDiscussionSupplierUserTaskOutcome.AGREE.getValue());
		
		// AGREE leads to the delivered task, which is pooled to the supplier group again.
		tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask deliveredUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlDeliveredUserTask", deliveredUserTask.getName());
		// Fields on datalist item should have been updated
		Assert.assertEquals("Changed this meeting note in toDiscussionSupplierTask", _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		Assert.assertEquals("Changed this meeting note in toDiscussionSupplierTask", deliveredUserTask.getProperties().get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		// The new area/system value must now be on both the item and the freshly created delivered
		// task.
		Assert.assertEquals(newAreaSystem, _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_AREA_SYSTEM));
		Assert.assertEquals(newAreaSystem, deliveredUserTask.getProperties().get(LyseModel.PROP_IRL_AREA_SYSTEM));
		// Due date should have been updated, check that all three (task + task property + datalist item property) are in sync.
		Assert.assertEquals(newDueDate, _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE));
		Assert.assertEquals(newDueDate, deliveredUserTask.getProperties().get(LyseModel.PROP_IRL_DUE_DATE));
		Assert.assertEquals(newDueDate, deliveredUserTask.getProperties().get(WorkflowModel.PROP_DUE_DATE));
		// Change due date
		deliveredUserTask.getProperties().put(LyseModel.PROP_IRL_DUE_DATE, new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate());
		// Check that there is an attachment
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(irlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Exactly one attachment is expected: the file attached on the first task, now linked from
		// the item through the item's own attachments association.
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		
		// Check the datalist item id property
		Serializable datalistId = _nodeService.getProperty(irlNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		// The item id must exist, because the attachment's folder is expected to be named after
		// it.
		Assert.assertNotNull(datalistId);
		
		// Check parent folder (should be the datalist item id)
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		// The attachment is expected inside a folder named by the item id, which sits inside a
		// folder named for the list; if the id were 17, the file would be found under Interface
		// Requirement list, then 17.
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		// Check parent folder parent folder
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("Interface Requirement list", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
		
		// Current user = workflowInitiator (definer)
		_authenticationComponent.setCurrentUser(definerUser);
		// Now remove attachment. This should trigger a comment
		_nodeService.removeAssociation(irlNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		// Back to the supplier before reading comments. The removal above was done as the definer,
		// so the comment must name the definer.
		_authenticationComponent.setCurrentUser(supplierUser);
		
		// The comment should have been added when attachment was removed.
		PagingResults<NodeRef> dlComments = commentService.listComments(irlNodeRef, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		Assert.assertEquals(1, dlComments.getPage().size());
		
		NodeRef dlComment = dlComments.getPage().get(0);
		ContentReader reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
		
		// The expected text is built from the definer's first name, last name and the attachment
		// name; for first name A, last name B and file x.txt it is <p>A B deleted attachment
		// x.txt</p>.
		String definerUserFullName = _nodeService.getProperty(definerUserNodeRef, ContentModel.PROP_FIRSTNAME) + " " + _nodeService.getProperty(definerUserNodeRef, ContentModel.PROP_LASTNAME);
		String attachmentName = (String) _nodeService.getProperty(attachment, ContentModel.PROP_NAME);
		String expectedComment = "<p>" + definerUserFullName + " deleted attachment " + attachmentName + "</p>";
		Assert.assertEquals(expectedComment, reader.getContentString());
		
		// Ending the first task with AGREE set the review status to AGREE, and it must still hold
		// while the delivered task is open.
		Assert.assertEquals(LyseModel.IrlReviewStatus.AGREE.getValue(), (String)_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS));
		
		// Update task properties
		workflowService.updateTask(deliveredUserTask.getId(), deliveredUserTask.getProperties(), null, null);
		// End deliveredUserTask
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			// endTask is called without a transition id, so the task leaves by its default path.
			// The due date put into the task map earlier was sent to the workflow by the
			// updateTask call just before this.
			public Void execute() throws Throwable {
				workflowService.endTask(deliveredUserTask.getId(), null);
				return null;
			}
		}, false, true);
		_authenticationComponent.setCurrentUser(definerUser);
		
		// The closing task is pooled to the definer group, so it is looked up for the definer.
		tasks = workflowService.getPooledTasks(definerUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forClosingUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlForClosingUserTask", forClosingUserTask.getName());
		// Datalist item property due date should have been updated when delivered user task was completed.
		Date dueDate = (Date) _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE);
		// The later due date set on the delivered task must now be stored on the item.
		Assert.assertEquals(new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate(), dueDate);
		// End ForClosingUserTask
		transitionWithOutcome(forClosingUserTask, LyseWorkflowModel.PROP_IRL_FOR_CLOSING_USER_TASK_OUTCOME, LyseWorkflowModel.ForClosingUserTaskOutcome.CLOSE.getValue());
		// Closing is the last step, so no task of this instance may remain.
		assertProcessEnded(workflowInstanceId);
		// Workflow id property should have been removed.
		workflowId = (String) _nodeService.getProperty(irlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
		
		// The CLOSE outcome leaves the item in CLOSED status.
		Assert.assertEquals(LyseModel.IrlReviewStatus.CLOSED.getValue(), (String)_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS));
		
		_authenticationComponent.setCurrentUser(definerUser);
	}

	/**
	 * The supplier replies to the definer instead of agreeing, and the definer then agrees. This
	 * must lead to the delivered task, with the definer's edit saved on the item.
	 */
	@Test
	public void testReplyToDefiner() throws Exception {
		_authenticationComponent.setCurrentUser(definerUser);
		NodeRef irlNodeRef = createIrl();
		String workflowInstanceId = start(irlNodeRef);
		_authenticationComponent.setCurrentUser(supplierUser);
		String workflowId = (String)_nodeService.getProperty(irlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);
		
		List<WorkflowTask> tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionSupplierUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlToDiscussionSupplierUserTask", toDiscussionSupplierUserTask.getName());
		// Related datalist item
		Assert.assertEquals(irlNodeRef, toDiscussionSupplierUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		// Values from datalist item
		Map<QName, Serializable> taskProperties = toDiscussionSupplierUserTask.getProperties();
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED), taskProperties.get(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES), taskProperties.get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION), taskProperties.get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(LyseModel.PROP_IRL_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_INCLUDED_IN_MEETING), taskProperties.get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
		// Change some properties
		toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION, "Changed the requirement specification in toDiscussionSupplierTask");
		// Run the task
		transitionWithOutcome(toDiscussionSupplierUserTask, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME, LyseWorkflowModel.ToDiscussionSupplierUserTaskOutcome.REPLY_TO_DEFINER.getValue());

		// Workflow initator = definer.
		_authenticationComponent.setCurrentUser(definerUser);
		// REPLY_TO_DEFINER moves the work to the definer group, so the next task is looked up for
		// the definer.
		tasks = workflowService.getPooledTasks(definerUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionDefinerUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlToDiscussionDefinerUserTask", toDiscussionDefinerUserTask.getName());
		// Check that field on datalist item was updated.
		Assert.assertEquals("Changed the requirement specification in toDiscussionSupplierTask", _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		Assert.assertEquals("Changed the requirement specification in toDiscussionSupplierTask", toDiscussionDefinerUserTask.getProperties().get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		// taskProperties is still the first task's map, read before any edit, so this checks that
		// the item's due date did not change through the reply.
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));
		// Update some properties.
		toDiscussionDefinerUserTask.getProperties().put(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED, "New documents to be provided.");
		// Check that review status changed
		Assert.assertEquals(LyseModel.IrlReviewStatus.DISCUSSION_DEFINER.getValue(), (String)_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS));
		// End task with outcome AGREE
		transitionWithOutcome(toDiscussionDefinerUserTask, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_DEFINER_TASK_OUTCOME, LyseWorkflowModel.ToDiscussionDefinerUserTaskOutcome.AGREE.getValue());
		
		// Supplier user should now be assigned deliveredUserTask
		_authenticationComponent.setCurrentUser(supplierUser);
		// The definer's AGREE must lead straight to the delivered task for the supplier, not to
		// another supplier discussion task.
		tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask deliveredUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlDeliveredUserTask", deliveredUserTask.getName());
		// Changed properties should have been persisted to datalist item
		Assert.assertEquals("New documents to be provided.", _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
		// Task due date should match the datalist item due date
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), deliveredUserTask.getProperties().get(WorkflowModel.PROP_DUE_DATE));
		
		_authenticationComponent.setCurrentUser(definerUser);
	}

	/**
	 * Sends the item back and forth once: the supplier replies to the definer, and the definer
	 * replies to the supplier, which must create a new supplier discussion task. It also checks
	 * that a boolean set to false on a task is stored on the item.
	 */
	@Test
	public void testNeedMoreInfo() throws Exception {
		_authenticationComponent.setCurrentUser(definerUser);
		NodeRef irlNodeRef = createIrl();
		String workflowInstanceId = start(irlNodeRef);
		_authenticationComponent.setCurrentUser(supplierUser);
		String workflowId = (String)_nodeService.getProperty(irlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);
		
		List<WorkflowTask> tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionSupplierUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlToDiscussionSupplierUserTask", toDiscussionSupplierUserTask.getName());
		// Related datalist item
		Assert.assertEquals(irlNodeRef, toDiscussionSupplierUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		// Values from datalist item
		Map<QName, Serializable> taskProperties = toDiscussionSupplierUserTask.getProperties();
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED), taskProperties.get(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES), taskProperties.get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION), taskProperties.get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(LyseModel.PROP_IRL_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_INCLUDED_IN_MEETING), taskProperties.get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
		// Update some properties
		toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_IRL_INCLUDED_IN_MEETING, false);
		
		transitionWithOutcome(toDiscussionSupplierUserTask, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME, LyseWorkflowModel.ToDiscussionSupplierUserTaskOutcome.REPLY_TO_DEFINER.getValue());

		_authenticationComponent.setCurrentUser(definerUser);
		tasks = workflowService.getPooledTasks(definerUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionDefinerUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlToDiscussionDefinerUserTask", toDiscussionDefinerUserTask.getName());
		// Check that booleanProperty was updated.
		Assert.assertEquals(false, ((Boolean) _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_INCLUDED_IN_MEETING)).booleanValue());
		Assert.assertEquals(false, ((Boolean) toDiscussionDefinerUserTask.getProperties().get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING)).booleanValue());
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), toDiscussionDefinerUserTask.getProperties().get(WorkflowModel.PROP_DUE_DATE));
		
		// The status after the supplier's reply is checked before the definer acts.
		Assert.assertEquals(LyseModel.IrlReviewStatus.DISCUSSION_DEFINER.getValue(), (String)_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS));
		transitionWithOutcome(toDiscussionDefinerUserTask, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_DEFINER_TASK_OUTCOME, LyseWorkflowModel.ToDiscussionDefinerUserTaskOutcome.REPLY_TO_SUPPLIER.getValue());
		
		_authenticationComponent.setCurrentUser(supplierUser);
		tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionSupplierUserTask2 = tasks.get(0);
		// The same task type as the first step, now a new task pooled to the supplier again.
		Assert.assertEquals("lysewf:irlToDiscussionSupplierUserTask", toDiscussionSupplierUserTask2.getName());
	}
	
	/**
	 * Follows the full path up to the closing task, then the definer asks for corrections. This
	 * must put the item back into supplier discussion status.
	 */
	@Test
	public void testNeedCorrections() throws Exception {
		_authenticationComponent.setCurrentUser(definerUser);
		NodeRef irlNodeRef = createIrl();
		String workflowInstanceId = start(irlNodeRef);
		_authenticationComponent.setCurrentUser(supplierUser);
		String workflowId = (String)_nodeService.getProperty(irlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);
		
		List<WorkflowTask> tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask toDiscussionSupplierUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlToDiscussionSupplierUserTask", toDiscussionSupplierUserTask.getName());
		// Related datalist item
		Assert.assertEquals(irlNodeRef, toDiscussionSupplierUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		// Values from datalist item
		Map<QName, Serializable> taskProperties = toDiscussionSupplierUserTask.getProperties();
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED), taskProperties.get(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES), taskProperties.get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION), taskProperties.get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(LyseModel.PROP_IRL_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_INCLUDED_IN_MEETING), taskProperties.get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
		// Attach a file to the task
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// Change some properties
		toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES, "Changed this meeting note in toDiscussionSupplierTask");
		// End task with AGREE
		transitionWithOutcome(toDiscussionSupplierUserTask, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME, LyseWorkflowModel.ToDiscussionSupplierUserTaskOutcome.AGREE.getValue());        
		
		tasks = workflowService.getPooledTasks(supplierUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask deliveredUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlDeliveredUserTask", deliveredUserTask.getName());
		// Fields on datalist item should have been updated
		Assert.assertEquals("Changed this meeting note in toDiscussionSupplierTask", _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		Assert.assertEquals("Changed this meeting note in toDiscussionSupplierTask", deliveredUserTask.getProperties().get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		// Change due date
		deliveredUserTask.getProperties().put(LyseModel.PROP_IRL_DUE_DATE, new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate());
		// Check that there is an attachment
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(irlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		
		// Check the datalist item id property
		Serializable datalistId = _nodeService.getProperty(irlNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		
		// Check parent folder (should be the datalist item id)
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		// Check parent folder parent folder
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("Interface Requirement list", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
		
		Assert.assertEquals(LyseModel.IrlReviewStatus.AGREE.getValue(), (String)_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS));
		
		// Sends the changed due date to the workflow before the task ends; the due date assertions
		// on the closing task depend on it.
		workflowService.updateTask(deliveredUserTask.getId(), deliveredUserTask.getProperties(), null, null);
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			public Void execute() throws Throwable {
				workflowService.endTask(deliveredUserTask.getId(), null);
				return null;
			}
		}, false, true);
		_authenticationComponent.setCurrentUser(definerUser);
		
		tasks = workflowService.getPooledTasks(definerUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forClosingUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:irlForClosingUserTask", forClosingUserTask.getName());
		// Due date should have been updated
		Date dueDate = (Date) _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE);
		Assert.assertEquals(new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate(), dueDate);
		// The closing task's standard due date must match the item's updated due date.
		Assert.assertEquals(
				_nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_DUE_DATE),
				forClosingUserTask.getProperties().get(WorkflowModel.PROP_DUE_DATE));
		
		transitionWithOutcome(forClosingUserTask, LyseWorkflowModel.PROP_IRL_FOR_CLOSING_USER_TASK_OUTCOME, LyseWorkflowModel.ForClosingUserTaskOutcome.NEED_CORRECTIONS.getValue());
		// NEED_CORRECTIONS returns the item to supplier discussion status; the task that follows
		// is not checked here.
		Assert.assertEquals(LyseModel.IrlReviewStatus.DISCUSSION_SUPPLIER.getValue(), _nodeService.getProperty(irlNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS));
		_authenticationComponent.setCurrentUser(definerUser);
	}

	/**
	 * Queries every task of the instance: leaving active as null puts no active or inactive filter
	 * on the query, and a count of zero is taken to mean the process has ended.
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
	
	/**
	 * Starts the workflow through startWorkflow, which returns a JSON-like result, and checks for
	 * one workflow with an id. It then deletes the item as the definer while the workflow runs,
	 * checking the error message if that fails, and finally deletes it as the system user.
	 */
	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(definerUser);
		NodeRef datalistItemNodeRef = createIrl();
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		// The workflows entry is parsed again from its string form, so it only needs to print as a
		// JSON array.
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject)jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);
		
		// Delete list item with workflow attached, an exception should be thrown
		try {
			deleteNode(datalistItemNodeRef);
		} catch (AlfrescoRuntimeException e) {
			// This check runs only when deleteNode throws this exception type.
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}
		
		// As the system user, the same delete is expected to succeed, and the node must no longer
		// exist afterwards.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
		
		// Now it should be ok to delete
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
	}
}
