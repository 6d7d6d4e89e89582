/*
 * Integration tests, run against a remote repository, for the share-for-commenting and
 * share-for-information actions on an action list item. Setup creates a private project site once
 * and adds three users to its SiteContractorRep, SiteCompanyRep and SiteCompanyObs role groups.
 * Before every test it creates a new action item as the contractor and deletes existing share
 * workflows. Each test runs a share action as the company user, then checks the comments, their
 * read permissions, the responsibles, the assigned task, the share history and the due date. It
 * then drives the workflow through its transitions, checks that the process ended and checks the
 * final set of comments. The site and users sit in static fields because JUnit 4 creates a new
 * test instance for each test method, while the item is rebuilt for every test.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Internal and external share 
 *
 */
@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ShareWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	/**
	 * Workflow definition id of the share process, passed to deleteWorkflows before each test so
	 * that share workflows left by earlier tests are removed.
	 */
	private static final String WORKFLOW_NAME = "activiti$lyseShareWorkflow";
	/**
	 * Static so the site made in the first setup is reused by every later test instance.
	 */
	private static SiteInfo site;
	/**
	 * User names carry a millisecond timestamp so repeated runs against the same remote repository
	 * create new, distinct users.
	 */
	private static String contractorUser;
	private static String companyUser;
	private static String observerUser;
	
	/**
	 * Person nodes, used as share receivers and as the expected responsible values.
	 */
	private static NodeRef contractorUserNodeRef;
	private static NodeRef companyUserNodeRef;
	private static NodeRef observerUserNodeRef;
	/**
	 * Instance field, set again before every test, so each test starts from an item with no
	 * comments and no share history.
	 */
	private NodeRef datalistItem;
	
	/**
	 * Tracks, per test class, whether the one-time site and user setup has already run.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(ShareWorkflowIntegrationTest.class);

	/**
	 * Runs before every test; only the guarded block is limited to the first run, and everything
	 * after it runs each time.
	 */
	@Before
	public void beforeClassSetup() {
		// Admin is the current user for site creation, user creation and group membership changes
		// below.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		if (!initClassHelper.isClassInitialzed()) {
			// Timestamped short name keeps the site unique across runs; the site type is the
			// project model type.
			site = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);    		
			Assert.assertNotNull(site);
			contractorUser = "contractor" + System.currentTimeMillis();
			contractorUserNodeRef = createUser(contractorUser);
			companyUser = "company" + System.currentTimeMillis();
			companyUserNodeRef = createUser(companyUser);
			observerUser = "observer" + System.currentTimeMillis();
			observerUserNodeRef = createUser(observerUser);
			// getSiteRoleGroup maps a role name to this site's group for that role; adding the
			// user to the group gives the user that site role.
			String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
			_authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);
			String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
			_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);
			String siteCompanyObsGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyObs");
			_authorityService.addAuthority(siteCompanyObsGroupShortName, observerUser);
			// Leaves the one-time block with no authenticated user; the contractor is set right
			// after it.
			_authenticationComponent.clearCurrentSecurityContext();
			// Last step of the one-time block, reported to initClassHelper so that the
			// isClassInitialzed check governs later runs.
			initClassHelper.disableNotNeededInBeforeClass();
		}
		
		// The action item below is created as the contractor, which makes the contractor its
		// creator for every test.
		_authenticationComponent.setCurrentUser(contractorUser);
	
		// Find actionlist
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		// The datalist titled "Actions" in that container receives the new item.
		NodeRef actionList = projectService.getDataListByName(datalistContainer, "Actions");
		datalistItem = createActionListItem(actionList);
		// Clears share workflows left over so the task and history counts asserted later only see
		// this test's workflows.
		deleteWorkflows(WORKFLOW_NAME);
	}

	
	/**
	 * Creates a draft generic action with a fixed heading, description and item due date, and
	 * assigns the site's SiteCompanyRep group as its responsible group.
	 */
	private NodeRef createActionListItem(NodeRef actionList) {
		PropertyMap properties = new PropertyMap();
		properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseDatalistModel.IssueStatus.DRAFT.getValue());
		properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 0, 0, 0).toDate());
		ChildAssociationRef actionChildNodeRef = null;
		try {
			// The child name is a random GUID QName, so items created by successive tests never
			// collide in the list.
			actionChildNodeRef = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, 
					QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties);

			// Set Responsible group 
			_nodeService.createAssociation(actionChildNodeRef.getChildRef(), 
					_authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep")),
					LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);
		} catch (Throwable t) {
			// Errors are only printed; if createNode failed the assertion below fails the test,
			// but if only the association failed the node is still returned.
			t.printStackTrace();
		}
		Assert.assertNotNull(actionChildNodeRef);
		return actionChildNodeRef.getChildRef();
	}
	
	/**
	 * Internal share to the company user alone: the share note and the reply must not inherit
	 * permissions, and the contractor must be denied reading them.
	 */
	@Test
	public void testShareForCommentingInternal() {   
		Assert.assertNotNull(datalistItem);
		
		// Test due date functionality
		Calendar cal = Calendar.getInstance();
		// Due date one month from now; the same Date instance is later compared with the task's
		// due date.
		cal.add(Calendar.MONTH, 1);
		Date dueDate = cal.getTime();
		
		
		// Execute share action
		_authenticationComponent.setCurrentUser(companyUser);
		// Parameters are keyed by the action's string names; the receivers collection is cast to
		// Serializable to fit the map's value type.
		Map<String, Serializable> actionParams = new HashMap<>();
		String firstComment = "Test description";
		actionParams.put("share_description", firstComment);
		// INTERNAL is the case that makes the comment break permission inheritance, as asserted
		// below.
		actionParams.put("comment-restriction", CommentRestriction.INTERNAL.toString());
		actionParams.put("receivers", (Serializable) Collections.singleton(companyUserNodeRef));
		actionParams.put("due-date", dueDate);
		// The third argument of executeAction is the check-conditions flag; false runs the action
		// without evaluating its conditions.
		Action action = actionService.createAction("lyse.action.share-for-commenting", actionParams);
		actionService.executeAction(action, datalistItem, false);
		
		// Assert comment
		PagingResults<NodeRef> dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		// The share action itself writes exactly one comment on the item before any reply.
		Assert.assertEquals(1, dlComments.getPage().size());
		NodeRef dlComment = dlComments.getPage().get(0);
		ContentReader reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
		// Formats the due date the same way the expected comment text shows it.
		DateFormat df = new SimpleDateFormat("YYYY-MM-dd");
		// Expected text is the receiver name followed by " Test", then the formatted due date and
		// the description, e.g. "(Share for commenting to company1 Test, Due date <formatted
		// date>): Test description".
		Assert.assertEquals(String.format("(Share for commenting to %s Test, Due date %s): %s", companyUser, df.format(dueDate), firstComment), reader.getContentString());
		// Internal comments get their own permissions instead of inheriting from the item.
		Assert.assertFalse(_permissionService.getInheritParentPermissions(dlComment));
		_authenticationComponent.setCurrentUser(companyUser);
		// Read access is checked as each user in turn: the receiver is allowed and the contractor,
		// though the item's creator, is denied.
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		_authenticationComponent.setCurrentUser(contractorUser);
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		
		// Assert responsible
		_authenticationComponent.setCurrentUser(companyUser);
		// With a single receiver there is one responsible, and both its label and value equal
		// getStringValue of the receiver's person node.
		ArrayList<Serializable> responsibles = lyseWorkflowService.getResponsiblesForDatalistItem(datalistItem);
		Assert.assertNotNull(responsibles);
		Assert.assertEquals(1, responsibles.size());
		LabelValueBean responsible = (LabelValueBean) responsibles.iterator().next();
		Assert.assertEquals(lyseNodeUtils.getStringValue(companyUserNodeRef), responsible.getLabel());
		Assert.assertEquals(lyseNodeUtils.getStringValue(companyUserNodeRef), responsible.getValue());
		
		// Assert workflow
		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask task = (WorkflowTask) tasks.iterator().next();
		String workflowInstanceId = task.getPath().getInstance().getId();

		
		// Assert share history
		Assert.assertTrue("Share history aspect not added", _nodeService.hasAspect(datalistItem, LyseModel.ASPECT_SHARE_HISTORY));
		@SuppressWarnings("unchecked")
		ArrayList<String> shareWorkflowIds = (ArrayList<String>) _nodeService.getProperty(datalistItem, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
		Assert.assertNotNull(shareWorkflowIds);
		Assert.assertEquals(1, shareWorkflowIds.size());
		Assert.assertEquals(workflowInstanceId, shareWorkflowIds.get(0));

		
		// Assert that dueDate is set
		Date wfDueDate = (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE);
		Assert.assertNotNull(wfDueDate);
		Assert.assertEquals(dueDate, wfDueDate);
		
		// Reply to sender with comment
		Assert.assertEquals("lysewf:shareForCommenting", task.getName());
		Map<QName, Serializable> properties = task.getProperties();
		String secondComment = "Here is my reply";
		// updateTask saves the reply property, so it is present when replyToSender runs and turns
		// it into a comment.
		properties.put(LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY, secondComment);
		task = workflowService.updateTask(task.getId(), properties, null, null);
		// replyToSender moves the process to the originator's inform task, named
		// lysewf:shareInformOriginator, which is taken from result.companyTask.
		TransitionResult result = transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareForCommenting.replyToSender", null, "lysewf:shareInformOriginator", null, null, null);
		task = result.companyTask;

		// Close reply
		transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareInformOriginator.close", null, null, null, null, null);
		assertProcessEnded(workflowInstanceId);
		
		// Assert both comments
		dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		Assert.assertEquals(2, dlComments.getPage().size());
		Set<String> comments = new HashSet<String>();
		for (NodeRef nodeRef : dlComments.getPage()) {
			dlComment = nodeRef;
			// Content is read as the company user because internal comments deny the contractor
			// read access.
			_authenticationComponent.setCurrentUser(companyUser); // To be able to read the comment
			reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
			String comment = reader.getContentString();
			comments.add(comment);
			Assert.assertFalse(_permissionService.getInheritParentPermissions(dlComment));
			_authenticationComponent.setCurrentUser(companyUser);
			Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
			_authenticationComponent.setCurrentUser(contractorUser);
			Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		}
		// Both texts must be present; a set is used because the order of the comment page is not
		// relied on.
		Assert.assertTrue(comments.contains(String.format("(Share for commenting to %s Test, Due date %s): %s", companyUser, df.format(dueDate), firstComment)));
		Assert.assertTrue(comments.contains("(Reply): " + secondComment));
	}

	
	/**
	 * External share to the company user: comments keep inheriting the item's permissions, so the
	 * contractor and the observer can read them too.
	 */
	@Test
	public void testShareForCommentingExternal() {   
		Assert.assertNotNull(datalistItem);
		
		// Test due date functionality
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		Date dueDate = cal.getTime();
		
		// Execute share action
		_authenticationComponent.setCurrentUser(companyUser);
		Map<String, Serializable> actionParams = new HashMap<>();
		String firstComment = "Test description";
		actionParams.put("share_description", firstComment);
		// EXTERNAL restriction leaves permission inheritance on, as the assertions below expect.
		actionParams.put("comment-restriction", CommentRestriction.EXTERNAL.toString());
		actionParams.put("receivers", (Serializable) Collections.singleton(companyUserNodeRef));
		actionParams.put("due-date", dueDate);
		Action action = actionService.createAction("lyse.action.share-for-commenting", actionParams);
		actionService.executeAction(action, datalistItem, false);
		
		// Assert comment
		PagingResults<NodeRef> dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		Assert.assertEquals(1, dlComments.getPage().size());
		NodeRef dlComment = dlComments.getPage().get(0);
		ContentReader reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
		DateFormat df = new SimpleDateFormat("YYYY-MM-dd");
		Assert.assertEquals(String.format("(Share for commenting to %s Test, Due date %s): %s", companyUser, df.format(dueDate), firstComment), reader.getContentString());
		// Unlike the internal case, inheritance stays on and the contractor is allowed to read.
		Assert.assertTrue(_permissionService.getInheritParentPermissions(dlComment));
		_authenticationComponent.setCurrentUser(companyUser);
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		_authenticationComponent.setCurrentUser(contractorUser);
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		
		// Assert responsible
		_authenticationComponent.setCurrentUser(companyUser);
		ArrayList<Serializable> responsibles = lyseWorkflowService.getResponsiblesForDatalistItem(datalistItem);
		Assert.assertNotNull(responsibles);
		Assert.assertEquals(1, responsibles.size());
		LabelValueBean responsible = (LabelValueBean) responsibles.iterator().next();
		Assert.assertEquals(lyseNodeUtils.getStringValue(companyUserNodeRef), responsible.getLabel());
		Assert.assertEquals(lyseNodeUtils.getStringValue(companyUserNodeRef), responsible.getValue());
		
		// Assert workflow
		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask task = (WorkflowTask) tasks.iterator().next();
		String workflowInstanceId = task.getPath().getInstance().getId();
		
		// Assert share history
		Assert.assertTrue("Share history aspect not added", _nodeService.hasAspect(datalistItem, LyseModel.ASPECT_SHARE_HISTORY));
		@SuppressWarnings("unchecked")
		ArrayList<String> shareWorkflowIds = (ArrayList<String>) _nodeService.getProperty(datalistItem, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
		Assert.assertNotNull(shareWorkflowIds);
		Assert.assertEquals(1, shareWorkflowIds.size());
		Assert.assertEquals(workflowInstanceId, shareWorkflowIds.get(0));
		
		// Assert that dueDate is set
		Date wfDueDate = (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE);
		Assert.assertNotNull(wfDueDate);
		Assert.assertEquals(dueDate, wfDueDate);
				
		// Reply to sender with comment
		Assert.assertEquals("lysewf:shareForCommenting", task.getName());
		Map<QName, Serializable> properties = task.getProperties();
		String secondComment = "Company: Here is my reply";
		properties.put(LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY, secondComment);
		task = workflowService.updateTask(task.getId(), properties, null, null);
		// Same reply-then-close sequence as the internal test, with one company task throughout.
		TransitionResult result = transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareForCommenting.replyToSender", null, "lysewf:shareInformOriginator", null, null, null);
		task = result.companyTask;

		// Close reply
		transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareInformOriginator.close", null, null, null, null, null);
		assertProcessEnded(workflowInstanceId);
		
		// Assert both comments
		dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		Assert.assertEquals(2, dlComments.getPage().size());
		Set<String> comments = new HashSet<String>();
		for (NodeRef nodeRef : dlComments.getPage()) {
			dlComment = nodeRef;
			// Reading as the contractor works here because external comments inherit the item's
			// permissions.
			_authenticationComponent.setCurrentUser(contractorUser);
			reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
			String comment = reader.getContentString();
			comments.add(comment);
			Assert.assertTrue(_permissionService.getInheritParentPermissions(dlComment));
			// Read permission is asserted for the company user, the contractor and then the
			// observer.
			_authenticationComponent.setCurrentUser(companyUser); // To be able to assert read permission
			Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
			_authenticationComponent.setCurrentUser(contractorUser);
			Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
			// The observer only belongs to the SiteCompanyObs group and still reads external
			// comments.
			_authenticationComponent.setCurrentUser(observerUser);
			Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));			
			// Restores the contractor as current user for the content read at the start of the
			// next loop pass.
			_authenticationComponent.setCurrentUser(contractorUser);
		}
		Assert.assertTrue(comments.contains(String.format("(Share for commenting to %s Test, Due date %s): %s", companyUser, df.format(dueDate), firstComment)));
		Assert.assertTrue(comments.contains("(Reply): " + secondComment));
	}

	/**
	 * Share for information to the company user: no due date, a single confirm step and no
	 * comments at all.
	 */
	@Test
	public void testShareForInformation() {   
		Assert.assertNotNull(datalistItem);
		
		// Execute share action
		_authenticationComponent.setCurrentUser(companyUser);
		Map<String, Serializable> actionParams = new HashMap<>();
		// No comment restriction or due date is passed to this action.
		actionParams.put("share_description", "Test description");
		actionParams.put("receivers", (Serializable) Collections.singleton(companyUserNodeRef));
		Action action = actionService.createAction("lyse.action.share-for-information", actionParams);
		actionService.executeAction(action, datalistItem, false);
		
		// Assert responsible
		ArrayList<Serializable> responsibles = lyseWorkflowService.getResponsiblesForDatalistItem(datalistItem);
		Assert.assertNotNull(responsibles);
		Assert.assertEquals(1, responsibles.size());
		LabelValueBean responsible = (LabelValueBean) responsibles.iterator().next();
		Assert.assertEquals(lyseNodeUtils.getStringValue(companyUserNodeRef), responsible.getLabel());
		Assert.assertEquals(lyseNodeUtils.getStringValue(companyUserNodeRef), responsible.getValue());
		
		// Assert workflow
		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask task = (WorkflowTask) tasks.iterator().next();
		String workflowInstanceId = task.getPath().getInstance().getId();

		
		// Assert share history
		Assert.assertTrue("Share history aspect not added", _nodeService.hasAspect(datalistItem, LyseModel.ASPECT_SHARE_HISTORY));
		@SuppressWarnings("unchecked")
		ArrayList<String> shareWorkflowIds = (ArrayList<String>) _nodeService.getProperty(datalistItem, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
		Assert.assertNotNull(shareWorkflowIds);
		Assert.assertEquals(1, shareWorkflowIds.size());
		Assert.assertEquals(workflowInstanceId, shareWorkflowIds.get(0));

		
		// Assert that no dueDate is set
		Date wfDueDate = (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE);
		// Without a due-date parameter the task has no due date.
		Assert.assertNull(wfDueDate);
		
		Assert.assertEquals("lysewf:shareForInformation", task.getName());
    	// Confirming the information task ends the process; no further task is expected.
    	transition(companyUser, companyUser, contractorUser, datalistItem, null,  task.getId(), "shareForInformation.confirm", null, null, null, null, null);
    	assertProcessEnded(workflowInstanceId);
		
		// Assert comment
		PagingResults<NodeRef> dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		// Share for information writes no comment on the item, not even the description.
		Assert.assertEquals(0, dlComments.getPage().size());	
	}
	
	/**
	 * Internal share to both the company user and the contractor: the contractor, as a receiver,
	 * can read the share note and its own reply but not the company's reply.
	 */
	@Test
	public void testShareForCommentingInternalWithContractor() {   
		Assert.assertNotNull(datalistItem);
		
		// Test due date functionality
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		Date dueDate = cal.getTime();
		
		
		// Execute share action
		_authenticationComponent.setCurrentUser(companyUser);
		Map<String, Serializable> actionParams = new HashMap<>();
		String firstComment = "Test description";
		actionParams.put("share_description", firstComment);
		actionParams.put("comment-restriction", CommentRestriction.INTERNAL.toString());
		// Two receivers in a list; the comment text below names them in this order.
		actionParams.put("receivers", (Serializable) Arrays.asList(companyUserNodeRef, contractorUserNodeRef));
		actionParams.put("due-date", dueDate);
		Action action = actionService.createAction("lyse.action.share-for-commenting", actionParams);
		actionService.executeAction(action, datalistItem, false);
		
		// Assert comment
		PagingResults<NodeRef> dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		Assert.assertEquals(1, dlComments.getPage().size());
		NodeRef dlComment = dlComments.getPage().get(0);
		ContentReader reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
		DateFormat df = new SimpleDateFormat("YYYY-MM-dd");
		// Expected text lists both receivers, e.g. "(Share for commenting to company1 Test,
		// contractor1 Test, Due date <formatted date>): Test description".
		Assert.assertEquals(String.format("(Share for commenting to %s Test, %s Test, Due date %s): %s", companyUser, contractorUser, df.format(dueDate), firstComment), reader.getContentString());
		Assert.assertFalse(_permissionService.getInheritParentPermissions(dlComment));
		_authenticationComponent.setCurrentUser(companyUser);
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		_authenticationComponent.setCurrentUser(contractorUser);
		// The contractor is a receiver here, so it is allowed to read the share note even though
		// the comment is internal.
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(dlComment, PermissionService.READ));
		
		// Assert responsible
		_authenticationComponent.setCurrentUser(companyUser);
		ArrayList<Serializable> responsibles = lyseWorkflowService.getResponsiblesForDatalistItem(datalistItem);
		Assert.assertNotNull(responsibles);
		// Each receiver becomes a responsible, so two entries are expected.
		Assert.assertEquals(2, responsibles.size());
		LabelValueBean responsible1 = (LabelValueBean) responsibles.get(0);
		LabelValueBean responsible2 = (LabelValueBean) responsibles.get(1);
		String company = lyseNodeUtils.getStringValue(companyUserNodeRef);
		String contractor = lyseNodeUtils.getStringValue(contractorUserNodeRef);
		// TreeSets compare the labels without depending on the order of the responsibles list.
		Set<String> expected = new TreeSet<String>(Arrays.asList(company, contractor));
		Set<String> actual = new TreeSet<String>(Arrays.asList(responsible1.getLabel(), responsible2.getLabel()));
		Assert.assertEquals(expected, actual);
		
		// Assert workflow
		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
		// Only one task is assigned to the current company user, though two workflows were
		// started.
		Assert.assertEquals(1, tasks.size());
		WorkflowTask task = (WorkflowTask) tasks.iterator().next();
		String workflowInstanceId = task.getPath().getInstance().getId();

		
		// Assert share history
		Assert.assertTrue("Share history aspect not added", _nodeService.hasAspect(datalistItem, LyseModel.ASPECT_SHARE_HISTORY));
		@SuppressWarnings("unchecked")
		ArrayList<String> shareWorkflowIds = (ArrayList<String>) _nodeService.getProperty(datalistItem, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
		Assert.assertNotNull(shareWorkflowIds);
		// One workflow is started per receiver, so the history holds two instance ids, one of them
		// the company task's.
		Assert.assertEquals(2, shareWorkflowIds.size());
		Assert.assertTrue(shareWorkflowIds.contains(workflowInstanceId));

		
		// Assert that dueDate is set
		Date wfDueDate = (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE);
		Assert.assertNotNull(wfDueDate);
		Assert.assertEquals(dueDate, wfDueDate);
		
		// Reply to sender with comment
		Assert.assertEquals("lysewf:shareForCommenting", task.getName());
		Map<QName, Serializable> properties = task.getProperties();
		String secondComment = "Here is my reply";
		properties.put(LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY, secondComment);
		task = workflowService.updateTask(task.getId(), properties, null, null);
		// The extra lysewf:shareForCommenting argument accounts for the contractor's still open
		// share task from the second workflow.
		TransitionResult result = transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareForCommenting.replyToSender", null, "lysewf:shareInformOriginator", "lysewf:shareForCommenting", null, null);
		task = result.companyTask;

		// Close reply
		result = transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareInformOriginator.close", null, null, "lysewf:shareForCommenting", null, null);
		// The contractor's open share task comes from this result and must belong to the other
		// workflow in the share history.
		task = result.contractorTask;
		Assert.assertTrue(shareWorkflowIds.contains(task.getPath().getInstance().getId()));
		
		// Contractor replies
		_authenticationComponent.setCurrentUser(contractorUser);
		properties = task.getProperties();
		String contractorComment = "Contactor says: Here is my reply";
		properties.put(LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY, contractorComment);
		task = workflowService.updateTask(task.getId(), properties, null, null);
		// The contractor's reply creates an inform task for the company user as originator, taken
		// from result.companyTask below.
		result = transition(contractorUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareForCommenting.replyToSender", null, "lysewf:shareInformOriginator", null, null, null);

		// Company closes
		_authenticationComponent.setCurrentUser(companyUser);
		task = result.companyTask;
		// Closing that inform task finishes the contractor's workflow.
		result = transition(companyUser, companyUser, contractorUser, datalistItem, null, task.getId(), "shareInformOriginator.close", null, null, null, null, null);

		// Assert process ended
		assertProcessEnded(workflowInstanceId);
		
		// Comments are listed and read as the company user, who may read all three.
		_authenticationComponent.setCurrentUser(companyUser);

		// Assert comments
		dlComments = commentService.listComments(datalistItem, new PagingRequest(Integer.MAX_VALUE));
		Assert.assertNotNull(dlComments);
		// Three comments: the share note, the company user's reply and the contractor's reply.
		Assert.assertEquals(3, dlComments.getPage().size());
		// Maps each comment text to its node so permissions can be checked per comment below.
		HashMap<String, NodeRef> comments = new HashMap<String, NodeRef>();
		for (NodeRef nodeRef : dlComments.getPage()) {
			dlComment = nodeRef;
			reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
			String comment = reader.getContentString();
			comments.put(comment, dlComment);
			// Every comment of an internal share breaks inheritance, including the replies.
			Assert.assertFalse(_permissionService.getInheritParentPermissions(dlComment));
		}
		
		// Rebuilds the expected texts: the share note with both receivers, and each reply with the
		// "(Reply): " prefix.
		firstComment = String.format("(Share for commenting to %s Test, %s Test, Due date %s): %s", companyUser, contractorUser, df.format(dueDate), firstComment);
		secondComment = "(Reply): " + secondComment;
		contractorComment = "(Reply): " + contractorComment;
		
		Assert.assertTrue(comments.containsKey(firstComment));
		Assert.assertTrue(comments.containsKey(secondComment));
		Assert.assertTrue(comments.containsKey(contractorComment));
		
		// The company user may read all three comments.
		_authenticationComponent.setCurrentUser(companyUser);
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(comments.get(firstComment), PermissionService.READ));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(comments.get(secondComment), PermissionService.READ));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(comments.get(contractorComment), PermissionService.READ));
		
		// The contractor can read the share note and its own reply, but is denied the company
		// user's reply.
		_authenticationComponent.setCurrentUser(contractorUser);
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(comments.get(firstComment), PermissionService.READ));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(comments.get(secondComment), PermissionService.READ));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(comments.get(contractorComment), PermissionService.READ));
	}	
}
