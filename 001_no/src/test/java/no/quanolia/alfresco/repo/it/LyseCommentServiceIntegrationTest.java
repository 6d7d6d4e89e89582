/*
 * Integration tests that check how comment headers such as "(Rev. A, Upload new revision): " are
 * built and stored on data list items in a running repository. setUp wires a fresh comment service
 * implementation to the inherited repository services. It creates the four shared sites only while
 * the class helper reports the class as uninitialised, then creates fresh users and site roles for
 * every test. Private helpers create contractor document, action, variation order and technical
 * query items, mostly in their own committed transactions. Tests either call the header methods
 * directly or drive the form filter, workflows and the share-for-commenting action, then read back
 * the stored comments.
 */
package no.quanolia.alfresco.repo.it;

import de.torletix.alfresco.repo.form.DataListFormFilter;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import no.quanolia.alfresco.repo.action.executer.ShareForCommentingWorkflowActionExecuter;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseCommentServiceImpl;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.action.ActionImpl;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.web.context.ContextLoader;

/**
 * The runner executes these tests against the repository at this endpoint, so the services and the
 * web application context used below belong to that running application.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class LyseCommentServiceIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Built anew in every setUp and wired by hand, so the header methods run with exactly the
	 * services set below; tests that post through forms or actions use the inherited
	 * lyseCommentService instead.
	 */
	private LyseCommentServiceImpl commentService;
	/**
	 * Static so the sites created in the guarded block of setUp stay available to every later test
	 * of the class; site hosts most test items and civilSite hosts the technical query list.
	 */
	private static SiteInfo site;
	private static SiteInfo civilSite;
	private static SiteInfo projectSite;
	private static SiteInfo interfaceSite;
	/**
	 * User names carry a millisecond or GUID suffix, so each setUp creates accounts that cannot
	 * clash with those of earlier tests.
	 */
	private String dasUser;
	private String contractor1;
	private String contractor2;
	private String companyUser;

	/**
	 * Person nodes of the created users, used as association targets on items and as receivers of
	 * the share action.
	 */
	private NodeRef contractor1NodeRef;
	private NodeRef contractor2NodeRef;
	private NodeRef dasUserNodeRef;
	private NodeRef companyUserNodeRef;

	/**
	 * Taken from the running application context when the test instance is built, so the share
	 * action runs with its configured wiring rather than the hand-built comment service.
	 */
	private ShareForCommentingWorkflowActionExecuter executer = (ShareForCommentingWorkflowActionExecuter) ContextLoader.getCurrentWebApplicationContext().getBean("lyse.action.share-for-commenting", ShareForCommentingWorkflowActionExecuter.class);
	/**
	 * Keyed by this class so the site creation in setUp can be limited to the class's first run
	 * instead of repeating for every test.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(LyseCommentServiceIntegrationTest.class);

	@Before
	public void setUp() throws Exception {
		// Admin rights are needed for creating sites, users and group memberships below.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		commentService = new LyseCommentServiceImpl();
		commentService.setNodeService(_nodeService);
		commentService.setBehaviourFilter(_behaviourFilter);
		commentService.setTransactionHelper(transactionHelper);
		commentService.setLyseNodeUtils(lyseNodeUtils);
		commentService.setPermissionService(_permissionService);
		commentService.setContentService(_contentService);
		commentService.setSiteService(_siteService);
		commentService.setDictionaryService(_dictionaryService);
		commentService.setActivityService(activityService);
		
		// The sites are static and must outlive single tests, so they are created only while the
		// helper reports the class as not yet initialised.
		if (!initClassHelper.isClassInitialzed()) {
		
			// GUID and time suffixes keep each site short name unique across runs, since a
			// clashing short name would make site creation fail.
			projectSite = this.createSite("lyse-project", "project" + GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);

			site = this.createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			TestCase.assertNotNull(site);
	
			civilSite = this.createSite("civil-site", "civilSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
	
			interfaceSite = this.createSite("interface-site", "interface" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			
			// Called only at the end of the one-time block, once all four sites exist.
			initClassHelper.disableNotNeededInBeforeClass();
		}

		// Two users created in the same millisecond still differ, because their prefixes differ.
		companyUser = "company" + System.currentTimeMillis();
		companyUserNodeRef = this.createUser(companyUser, null);

		dasUser = "dasUser" + System.currentTimeMillis();
		dasUserNodeRef = this.createUser(dasUser);

		contractor1 = GUID.generate();
		contractor1NodeRef = this.createUser(contractor1);

		// Besides the standard site roles, the users are also put into the custom role groups
		// SiteContractorRep and SiteCompanyBase, each looked up by role name through the site
		// service.
		this.setSiteMembership(site.getShortName(), companyUser, "SiteManager");
		this.setSiteMembership(site.getShortName(), dasUser, "SiteManager");
		this.setSiteMembership(site.getShortName(), contractor1, "SiteContributor");

		// getSiteRoleGroup returns the group authority for the named role on this site; adding
		// contractor1 to it gives that user the contractor representative role.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractor1);

		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyBase"), companyUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyBase"), dasUser);

		// Only the two company-side users join the civil site, whose technical query list
		// considerReply uses.
		this.setSiteMembership(civilSite.getShortName(), companyUser, "SiteManager");
		this.setSiteMembership(civilSite.getShortName(), dasUser, "SiteManager");
	}

	@Override
	protected void cleanUp() {
		deleteUser(companyUser);
		deleteUser(dasUser);
		deleteUser(contractor1);
	}

	@Override
	protected void cleanUserAndSite() {

		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		_authorityService.removeAuthority(siteContractorRepGroupShortName, contractor1);

		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyBase"), companyUser);
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyBase"), dasUser);

		this.removeSiteMembership(site.getShortName(), companyUser);
		this.removeSiteMembership(site.getShortName(), dasUser);
		this.removeSiteMembership(site.getShortName(), contractor1);

		this.removeSiteMembership(civilSite.getShortName(), companyUser);
		this.removeSiteMembership(civilSite.getShortName(), dasUser);

	}

	/**
	 * Starts the workflow for an item in its own transaction; the flags false, true mean
	 * read-write and always a new transaction, so the workflow is committed before the caller
	 * queries its tasks.
	 */
	private String start(final NodeRef cdlNodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {

			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(cdlNodeRef);
			}

		}, false, true);

	}

	/**
	 * Drives the form filter the way a save of the edit-revision form would, then checks that the
	 * stored comment carries the revision and the upload label in its header.
	 */
	@Test
	public void uploadNewRevisionTest() throws Exception {

		final DataListFormFilter dataListFormFilter = new DataListFormFilter();
		dataListFormFilter.setLyseCommentService(lyseCommentService);
		dataListFormFilter.setNodeService(_nodeService);

		// The item is created and committed first so afterPersist works on a persisted node.
		final NodeRef createdNode = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {

				return createCdl();

			}

		});

		FormData data = new FormData();
		data.addFieldData("formId", "edit-revision");
		data.addFieldData("prop_fm_discussable", "This is my comment and I am a very great guy");

		dataListFormFilter.afterPersist(null, data, createdNode);
		
		// contains is used because the comment text follows the header in the stored value.
		String comment = getComments(createdNode).get(0);

		Assert.assertTrue(String.format("Comment was: [%s]", comment), comment.contains("(Rev. A, Upload new revision):"));

	}

	/**
	 * Without a task or formId the header must not collapse to bare empty parentheses;
	 * revWithoutTask pins the actual value to "(Rev. A): ".
	 */
	@Test
	public void emptyHeaderNoParensPlease() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
		NodeRef ref = createCdl();

		FormData data = new FormData();
		data.addFieldData("prop_fm_discussable", "This is my comment and I am a very great guy");

		String header = commentService.getHeader(null, data, ref);

		Assert.assertNotEquals("(): ", header);

	}

	/**
	 * Runs a technical query workflow to its second task, stores a conclusion on it and completes
	 * it with the for-clarification outcome, then expects the first comment to be the
	 * consider-reply header followed by the conclusion in a paragraph.
	 */
	@Test
	public void considerReply() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
		NodeRef ref = createCivilTQItem();
		start(ref);

		// Tasks are fetched as companyUser, whom createCivilTQItem sets as a responsible user;
		// ending the first task lets the workflow create the next one fetched below.
		WorkflowTask task = new ArrayList<>(lyseWorkflowService.getAssignedTasksForDatalistItem(ref, true)).get(0);

		TestCase.assertNotNull(task);

		workflowService.endTask(task.getId(), null);

		task = new ArrayList<>(lyseWorkflowService.getAssignedTasksForDatalistItem(ref, true)).get(0);

		TestCase.assertNotNull(task);

		// The whole property map is taken, the conclusion added, and the map written back in one
		// updateTask call.
		Map<QName, Serializable> props = task.getProperties();
		String dasComment = "HEHE DET ÄR EN KOMMENTAR";
		props.put(LyseModel.PROP_CIVIL_TQ_CONCLUSION, dasComment);
		workflowService.updateTask(task.getId(), props, null, null);

		this.transitionWithOutcome(task, LyseWorkflowModel.PROP_CIVIL_TQ_CONSIDER_REPLY_OUTCOME, LyseWorkflowModel.CivilTqConsiderReplyUserTaskOutcome.FOR_CLARIFICATION.getValue());

		// An unsaved TaskEntity carrying only the task name is enough for getHeaderBpmComment to
		// build the expected header.
		TaskEntity dt = new TaskEntity();
		dt.setName("Consider reply");

		String header = commentService.getHeaderBpmComment(dt, ref);

		// With header H and conclusion C the format yields H directly followed by "<p>C</p>", with
		// no separator between them.
		Assert.assertEquals(String.format("%s<p>%s</p>", header, dasComment), getComments(ref).get(0));
	}

	/**
	 * With formId edit-revision on a revision A item, the header is exactly the revision, the
	 * action label, a colon and a space.
	 */
	@Test
	public void uploadNewRevision() throws Exception {

		AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
		NodeRef ref = createCdl();

		FormData data = new FormData();
		data.addFieldData("formId", "edit-revision");

		String header = commentService.getHeader(null, data, ref);

		Assert.assertEquals("(Rev. A, Upload new revision): ", header);

	}
	
	/**
	 * Same flow as uploadNewRevisionTest through the form filter; the assertion checks only the
	 * header inside the stored comment.
	 */
	@Test
	public void formattingInWfComment() throws Exception {
		final DataListFormFilter dataListFormFilter = new DataListFormFilter();
		dataListFormFilter.setLyseCommentService(lyseCommentService);
		dataListFormFilter.setNodeService(_nodeService);

		final NodeRef createdNode = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {

				return createCdl();

			}

		});

		FormData data = new FormData();
		data.addFieldData("formId", "edit-revision");
		data.addFieldData("prop_fm_discussable", "This is my comment and I am a very great guy");

		dataListFormFilter.afterPersist(null, data, createdNode);
		
		String comment = getComments(createdNode).get(0);

		Assert.assertTrue(String.format("Comment was: [%s]", comment), comment.contains("(Rev. A, Upload new revision):"));
	}
	
	/**
	 * With no task and empty form data only the revision appears, giving "(Rev. A): ".
	 */
	@Test
	public void revWithoutTask() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
		NodeRef ref = createCdl();

		FormData data = new FormData();

		String header = commentService.getHeader(null, data, ref);

		Assert.assertEquals("(Rev. A): ", header);
	}

	/**
	 * createContractorActionItem sets no revision, so the header built from the first workflow
	 * task holds only "(For Action)".
	 */
	@Test
	public void noRevItem() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
		NodeRef ref = createContractorActionItem();
		start(ref);
		WorkflowTask task = new ArrayList<>(lyseWorkflowService.getAssignedTasksForDatalistItem(ref, true)).get(0);

		TestCase.assertNotNull(task);

		FormData data = new FormData();

		String header = commentService.getHeader(task, data, ref);

		Assert.assertEquals("(For Action): ", header);

	}

	/**
	 * Shares an item with dasUser, who then fills in the reply on the resulting task and ends it;
	 * the reply is stored as the second comment, after the one the share posted.
	 */
	@Test
	public void replyShareForCommentingTest() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
		final NodeRef ref = createCdl();

		// The action runs in its own committed transaction so the task it starts exists when
		// dasUser looks it up.
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Object>() {
			@Override
			public Object execute() throws Throwable {
				AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
				String comment = "Description";

				Action action = new ActionImpl(ref, GUID.generate(), "Action definition :)");

				Map<String, Serializable> parameters = new HashMap<String, Serializable>();
				parameters.put("share_description", comment);
				ArrayList<NodeRef> receivers = new ArrayList<NodeRef>();
				receivers.add(dasUserNodeRef);
				parameters.put("receivers", receivers);
				Date today = new Date();
				// Due date is now plus 86,400,000 ms, which is one day.
				Date tomorrow = new Date(today.getTime() + (1000 * 60 * 60 * 24));
				parameters.put("due-date", tomorrow);

				action.addParameterValues(parameters);

				executer.execute(action, ref);

				return null;
			}
		});

		final String comment = "HAHA I'm a comment";

		// Tasks are looked up as dasUser, the only receiver, so the first one returned is the
		// commenting task, which the title assertion confirms.
		AuthenticationUtil.setFullyAuthenticatedUser(dasUser);

		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(ref, false);
		WorkflowTask wfTask = tasks.iterator().next();

		Assert.assertEquals("For commenting", wfTask.getTitle());

		Map<QName, Serializable> props = wfTask.getProperties();
		props.put(LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY, "HAHA I'm a comment");
		workflowService.updateTask(wfTask.getId(), props, null, null);
		workflowService.endTask(wfTask.getId(), null);

		// Index 1 because the share action already posted the first comment; the expected value
		// shows the reply header is the revision plus "Reply".
		Assert.assertEquals("(Rev. A, Reply): HAHA I'm a comment", getComments(ref).get(1));

	}
	
	/**
	 * Checks the header the share action writes: every receiver in the order given, then the due
	 * date, then the description as body.
	 */
	@Test
	public void shareForCommentingTest() throws Exception {
		final String user = "derp";
		final String user1 = "hehe";
		
		Calendar cal = Calendar.getInstance();
		final Date dueDate = cal.getTime();
		
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
		// These two users are created as admin outside the callback and deleted explicitly at the
		// end, since cleanUp removes only the users made in setUp.
		final NodeRef userNodeRef = this.createUser("derp");
		final NodeRef user1NodeRef = this.createUser("hehe");
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Object>() {
			@Override
			public Object execute() throws Throwable {
				AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
				String comment = "Description";
				NodeRef ref = createCdl();

				Action action = new ActionImpl(ref, GUID.generate(), "Action definition :)");

				Map<String, Serializable> parameters = new HashMap<String, Serializable>();
				parameters.put("share_description", comment);
				ArrayList<NodeRef> receivers = new ArrayList<NodeRef>();
				receivers.add(userNodeRef);
				receivers.add(user1NodeRef);
				receivers.add(dasUserNodeRef);
				parameters.put("receivers", receivers);
				
				parameters.put("due-date", dueDate);

				action.addParameterValues(parameters);

				executer.execute(action, ref);
				
				// The expected date is formatted with this same pattern, and each receiver is
				// expected as user name followed by " Test".
				DateFormat df = new SimpleDateFormat("YYYY-MM-dd");
				Assert.assertEquals(String.format("(Rev. A, Share for commenting to %s, %s, %s, Due date %s): %s", user + " Test", user1 + " Test", dasUser + " Test", df.format(dueDate), comment), getComments(ref).get(0));

				return null;
			}
		});
		
		// Back to admin before deleting the two extra users.
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
		deleteUser(user);
		deleteUser(user1);
	}

	/**
	 * Same share flow on a variation order item; its revision comes from the revision property set
	 * in createVO, so the header starts with "Rev. 01" instead of "Rev. A".
	 */
	@Test
	public void revisionHeaderForVariationOrder() throws Exception {
		Calendar cal = Calendar.getInstance();
		final Date dueDate = cal.getTime();
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Object>() {
			@Override
			public Object execute() throws Throwable {
				AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
				String comment = "Description";
				NodeRef ref = createVO();

				Action action = new ActionImpl(ref, GUID.generate(), "Action definition :)");

				Map<String, Serializable> parameters = new HashMap<String, Serializable>();
				parameters.put("share_description", comment);
				ArrayList<NodeRef> receivers = new ArrayList<NodeRef>();
				receivers.add(dasUserNodeRef);
				parameters.put("receivers", receivers);
				
				parameters.put("due-date", dueDate);

				action.addParameterValues(parameters);

				executer.execute(action, ref);
				
				DateFormat df = new SimpleDateFormat("YYYY-MM-dd");
				Assert.assertEquals(String.format("(Rev. 01, Share for commenting to %s, Due date %s): %s", dasUser + " Test", df.format(dueDate), comment), getComments(ref).get(0));

				return null;
			}
		});
		
	}
	
	/**
	 * A task named Company Review with the CompanyReviewUserTask definition key yields the
	 * revision, the name and "Decision" in the header.
	 */
	@Test
	public void decisionComment() throws Exception {

		TaskEntity dt = new TaskEntity();
		dt.setName("Company Review");
	
		NodeRef ref = createCdl();

		// Sets the definition key directly on the unsaved entity; the expected "Decision" part
		// depends on this key, not only on the name.
		dt.setTaskDefinitionKeyWithoutCascade("CompanyReviewUserTask");


		String header = commentService.getHeaderBpmComment(dt, ref);

		Assert.assertEquals("(Rev. A, Company Review, Decision): ", header);
	}

	/**
	 * Creates a draft item in the contractor site's Actions list with companyUser as responsible,
	 * in the caller's transaction context rather than a new one.
	 */
	private NodeRef createContractorActionItem() {
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		NodeRef actionList = projectService.getDataListByName(datalistContainer, "Actions");
		PropertyMap properties = new PropertyMap();

		properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseDatalistModel.IssueStatus.DRAFT.getValue());
		properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 0, 0, 0).toDate());

		ChildAssociationRef actionChildNodeRef = null;
		actionChildNodeRef = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties);
		_nodeService.createAssociation(actionChildNodeRef.getChildRef(), companyUserNodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);

		return actionChildNodeRef.getChildRef();
	}

	/**
	 * Creates a draft contractor document at revision A with companyUser as company review
	 * responsible; every test expecting "Rev. A" relies on the revision number set here.
	 */
	private NodeRef createCdl() {
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		final NodeRef cdlList = projectService.getDataListByName(datalistContainer, "Contractors Documents");
		final PropertyMap properties = new PropertyMap();
		
		// The flags false, true mean read-write and always a new transaction, so the item is
		// committed on its own even when called from inside another callback.
		NodeRef cdrNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_TITLE1, "Lysebotn II Kraftverk");
				properties.put(LyseModel.PROP_TITLE4, "øversiktsplan");
				properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE, "Technical Specification");
				properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER, "123");
				properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
				properties.put(LyseModel.PROP_CDL_REV_DATE, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
				properties.put(LyseModel.PROP_CDL_DUE_DATE, new DateTime(2018, 2, 5, 11, 0, 0, 0).toDate());
				
				NodeRef cdlNodeRef = _nodeService.createNode(cdlList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
						LyseDatalistModel.TYPE_CDL_LIST, properties).getChildRef();
				_nodeService.createAssociation(cdlNodeRef, companyUserNodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
				
				return cdlNodeRef;
			}
		}, false, true);
		
		return cdrNodeRef;
	}

	/**
	 * Creates a draft variation order with revision "01"; heading and description carry a
	 * timestamp so repeated runs differ.
	 */
	private NodeRef createVO() {
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		final NodeRef datalistNodeRef = projectService.getDataListByName(datalistContainer, "VO-VOR");
		final PropertyMap properties = new PropertyMap();

		
		NodeRef dlItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(WorkflowModel.PROP_DUE_DATE, new Date());
				properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, new Date());
				properties.put(LyseDatalistModel.PROP_VOR_TYPE, LyseDatalistModel.VariationOrderType.VARIATION_ORDER.getValue());
				properties.put(LyseDatalistModel.PROP_VOR_STATUS, LyseWorkflowModel.VariationOrderStatus.VO_DRAFT.getValue());
				properties.put(LyseDatalistModel.PROP_VOR_HEADING, "VOR heading " + System.currentTimeMillis());
				properties.put(LyseDatalistModel.PROP_VOR_DESCRIPTION, "VOR description " + System.currentTimeMillis());
				properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, "consequence");
				// Math.random() * 1000000 lies in the range 0 inclusive to 1,000,000 exclusive.
				properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, (double) (Math.random() * 1000000));
				properties.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, (double) (Math.random() * 1000000));
				properties.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, "consequence");
				properties.put(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, "Foobar?");
				properties.put(LyseDatalistModel.PROP_VOR_DATE, null);
				properties.put(LyseDatalistModel.PROP_VOR_REVISION, "01");

				return _nodeService.createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM, properties).getChildRef();
			}
		}, false, true);
		
		TestCase.assertNotNull(dlItem);
		return dlItem;
	}
	
	/**
	 * Creates a technical query on the civil site with companyUser as a responsible user;
	 * considerReply then fetches its tasks as that user.
	 */
	private NodeRef createCivilTQItem() {
		final PropertyMap properties = new PropertyMap();
		NodeRef datalistContainer = _siteService.getContainer(civilSite.getShortName(), "dataLists");
		final NodeRef datalistNodeRef = projectService.getDataListByName(datalistContainer, "Technical queries");

		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_CIVIL_TQ_TYPE, "TQ");
				properties.put(LyseModel.PROP_CIVIL_TQ_HEADING, "Your head asplode");
				properties.put(LyseModel.PROP_CIVIL_TQ_QUERY, "What is the meaning of potato?");
				NodeRef datalistItemNodeRef = _nodeService.createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS,
						QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES,
						properties).getChildRef();
				_nodeService.createAssociation(datalistItemNodeRef, companyUserNodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS);

				return datalistItemNodeRef;
			}
		}, false, true);
	}
	
	/**
	 * Gives an item a new group as interface reviewers, posts a comment and checks the forum node
	 * grants that group SiteConsumer while still inheriting parent permissions; a member of the
	 * group then posts a second comment, which must not throw.
	 */
	@Test
	public void interfaceReviewersGetContributorAccess() throws Exception {

		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
		final String interfaceReviewerUser = "interfaceReviewer" + System.currentTimeMillis();
		createUser(interfaceReviewerUser);
		final String interfaceReviewerGroupName = "interfaceReviewerGroup" + System.currentTimeMillis();
		final String createAuthority = _authorityService.createAuthority(AuthorityType.GROUP, interfaceReviewerGroupName);
		
		
		_authorityService.addAuthority(createAuthority, interfaceReviewerUser);
		final NodeRef interfaceReviewGroupNodeRef = _authorityService.getAuthorityNodeRef(createAuthority);
		
		// A one-element array lets the anonymous callbacks store and share the item across
		// transactions, since captured locals must be effectively final.
		final NodeRef[] cdl = new NodeRef[1];
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// The item is created as contractor1; createCdl commits it in its own new
				// transaction before the group association is added here.
				AuthenticationUtil.setFullyAuthenticatedUser(contractor1);
				cdl[0] = createCdl();
				_nodeService.createAssociation(cdl[0], interfaceReviewGroupNodeRef, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
				return null;
			}
		}, false, true);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// Still authenticated as contractor1, because the user set in the previous
				// callback stays on the thread; after posting, the item is expected to have a
				// forum child.
				lyseCommentService.postComment(new PostCommentParameter(cdl[0], "this is sparta"));
				// Permissions are read as admin so the check does not depend on contractor1's
				// rights.
				AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
				List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(cdl[0], Collections.singleton(ForumModel.TYPE_FORUM));
				NodeRef derp = childAssocs.get(0).getChildRef();
				
				
				// Matches the entry for the group's full authority name, which carries the GROUP_
				// prefix; if no entry matches, find returns null and the assertion below throws a
				// NullPointerException.
				AccessPermission ap = (AccessPermission) CollectionUtils.find(_permissionService.getAllSetPermissions(derp), new Predicate() {
					
					@Override
					public boolean evaluate(Object object) {
						return ((AccessPermission) object).getAuthority().equals("GROUP_" + interfaceReviewerGroupName);
					}
				});
				
				Assert.assertTrue(_permissionService.getInheritParentPermissions(derp));
				Assert.assertEquals("SiteConsumer", ap.getPermission());

				return null;
			}
				
			
			});

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// Posting as the group member checks that the granted access is enough to add a
				// comment; any exception here fails the test.
				AuthenticationUtil.setFullyAuthenticatedUser(interfaceReviewerUser);
				lyseCommentService.postComment(new PostCommentParameter(cdl[0], "this is sparta"));

				return null;
			}
				
			
			});
		
		
		// Back to admin to delete the extra reviewer user.
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
		deleteUser(interfaceReviewerUser);

	}
}
