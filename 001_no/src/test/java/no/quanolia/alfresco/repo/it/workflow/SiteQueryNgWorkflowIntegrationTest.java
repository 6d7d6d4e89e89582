/*
 * Drives the site query workflow end to end as an integration test against the repository at the
 * remote endpoint, acting as different users. The static project site is created once and shared
 * by all tests, while before each test a new company user and a new contractor user are created,
 * each placed in its own new group, in a custom site role group and as site contributor. Tests
 * create a site query data list item with fixed values and one attachment, start the workflow on
 * it, then switch the current user to claim pooled tasks. They check that each task mirrors the
 * item's properties and complete the tasks by outcome until the process ends, or delete the item
 * while the workflow runs.
 */
package no.quanolia.alfresco.repo.it.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class SiteQueryNgWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

	private static final String WORKFLOW_NAME = "activiti$lyseSiteQueryNgWorkflow";
	private static final String tqType = "Type";
	private static final String tqHeading = "This is the heading";
	private static final String tqQuery = "Here is my query";
	private static final String tqReference = "SQ-001";
	/**
	 * Computed once when the class loads, 30 days after that moment; assertions compare task and
	 * item values with each other rather than with this constant.
	 */
	private static final Date tqDueDate = DateUtils.addDays(new Date(), 30);
	/**
	 * Static so the site outlives a single test instance; the user and group fields below are
	 * instance fields and are replaced before every test.
	 */
	private static SiteInfo site;
	private String companyUser;
	private String contractorUser;
	private NodeRef companyUserNodeRef;
	private NodeRef contractorUserNodeRef;
	private NodeRef companyGroupNodeRef;
	private NodeRef contractorGroupNodeRef;
	/**
	 * Guards site creation in the per-test setup: the site is created only while this helper
	 * reports the class as not initialized, otherwise the static site from an earlier test is
	 * reused.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(SiteQueryNgWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {
		// All setup runs as admin, which creating the site, users, groups and memberships below
		// relies on.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		if (!initClassHelper.isClassInitialzed()) {
			// The millisecond suffix keeps the site short name distinct between runs against the
			// same repository.
			site = createSite("contractor-project", "epcSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(site);
			initClassHelper.disableNotNeededInBeforeClass();
		}

		// User will be reused in each test
		companyUser = "companyUser" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);

		// User will be reused in each test
		contractorUser = "contractorUser" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);

		// Create groups within epc and sub contractor users are added to
		// will be reused in each test
		String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
		Assert.assertNotNull(contractorGroup);
		_authorityService.addAuthority(contractorGroup, contractorUser);
		contractorGroupNodeRef =_authorityService.getAuthorityNodeRef(contractorGroup);

		// Create groups within epc and sub contractor users are added to
		// will be reused in each test
		String companyGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyGroup" + System.currentTimeMillis());
		Assert.assertNotNull(companyGroup);
		_authorityService.addAuthority(companyGroup, companyUser);
		companyGroupNodeRef =_authorityService.getAuthorityNodeRef(companyGroup);

		// Role groups are looked up by site short name and role, so both custom roles must exist
		// on the site created above.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep"), contractorUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep"), companyUser);
		
		this.setSiteMembership(site.getShortName(), companyUser, "SiteContributor");
		this.setSiteMembership(site.getShortName(), contractorUser, "SiteContributor");
	}

	@Test
	public void testSiteQueryCategories() {	
		// Category lookups run as admin regardless of which user the setup left as current.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
	
		// Get global lyse category
		NodeRef lyseRootCategory = getCategory("Lyse");
		Assert.assertNotNull(lyseRootCategory);
		// Get sub category called "Prosjekt"
		NodeRef projectRoot = _nodeService.getChildByName(lyseRootCategory, ContentModel.ASSOC_SUBCATEGORIES, "Prosjekt");
		Assert.assertNotNull(projectRoot);
		// Get category for sub category site.getShortName()
		NodeRef siteCategoryRoot = _nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, site.getShortName());
		Assert.assertNotNull(siteCategoryRoot);
		Assert.assertNotNull("Site category root not found", siteCategoryRoot);
		Collection<ChildAssociationRef> siteCategories = _nodeService.getChildAssocs(siteCategoryRoot, ContentModel.ASSOC_SUBCATEGORIES, RegexQNamePattern.MATCH_ALL);
		List<String> categoryNames = new ArrayList<String>();
		for (ChildAssociationRef childAssoc : siteCategories) {
			String categoryName = (String)_nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME);
			logger.info("Category: " + categoryName);
			categoryNames.add(categoryName);
		}
		
		// The categories under the site's node are collected by name so that one named after the
		// site query list and its type can be checked for.
		Assert.assertTrue(categoryNames.contains("SiteQueries-Type")); //  TODO: Externalize?
	}

	@Test
	public void testSiteQuery() {
		// The item is created and the workflow started as the contractor, who is expected to be
		// recorded below as the initiator.
		_authenticationComponent.setCurrentUser(contractorUser);
		NodeRef siteQueryNodeRef = createDatalistItem();
		// The company user is made responsible before the start, and the first pooled task is then
		// looked up for that user only.
		_nodeService.createAssociation(siteQueryNodeRef, companyUserNodeRef, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS);
		// The returned instance id must match the workflow id the start writes onto the item.
		String workflowInstanceId = start(siteQueryNodeRef);
		String workflowId = (String)_nodeService.getProperty(siteQueryNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);
		
		Assert.assertNotNull(lyseNodeUtils);
		Collection<NodeRef>initiatorUsers = lyseNodeUtils.getTargetNodes(siteQueryNodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS);
		Assert.assertNotNull(initiatorUsers);
		Assert.assertTrue("Initiator user was not set!", initiatorUsers.size() > 0);
		Assert.assertTrue("Initiator user was not set to expected user!", initiatorUsers.contains(contractorUserNodeRef));

		_authenticationComponent.setCurrentUser(companyUser);
		// Exactly one pooled task is expected, because the company user is new for this test.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask forClarificationTask = tasks.get(0);
		Assert.assertEquals("lysewf:sqNgForClarificationUserTask", forClarificationTask.getName());
		Assert.assertEquals(LyseModel.SiteQueryNgStatus.FOR_CLARIFICATION.getValue(),_nodeService.getProperty(siteQueryNodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS));
		Map<QName, Serializable> taskProperties = forClarificationTask.getProperties();
		assertTaskProperties(siteQueryNodeRef, forClarificationTask, taskProperties);
		// The task's own due date must equal the site query due date copied from the item.
		Assert.assertEquals(taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));

		// Reply to TQ with attachment
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		transitionWithOutcome(forClarificationTask, LyseWorkflowModel.PROP_SITE_QUERY_NG_FOR_CLARIFICATION_OUTCOME, LyseWorkflowModel.SiteQueryNgForClarificationUserTaskOutcome.REPLY.getValue());

		// New consider reply task for contractor
		_authenticationComponent.setCurrentUser(contractorUser);
		tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask considerReplyTask = tasks.get(0); 
		Assert.assertEquals("lysewf:sqNgConsiderReplyUserTask", considerReplyTask.getName());
		taskProperties = considerReplyTask.getProperties();
		assertTaskProperties(siteQueryNodeRef, considerReplyTask, taskProperties);
		assertAttachmentAssociatedToDatalist(siteQueryNodeRef, "Site Queries", attachment);

		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		Date newDueDate = new Date();
		taskProperties.put(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE, newDueDate);
		// Adds the contractor and removes the company user from the responsible users in one
		// update, together with the new due date; the returned task replaces the old reference
		// before the outcome is applied.
		considerReplyTask = workflowService.updateTask(considerReplyTask.getId(), taskProperties, 
				Collections.singletonMap(LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, Collections.singletonList(contractorUserNodeRef)), 
				Collections.singletonMap(LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, Collections.singletonList(companyUserNodeRef)));

		// Change responsible user to contractor and set status to for clarification
		// Change due date
		// Give TQ for clarification
		transitionWithOutcome(considerReplyTask, LyseWorkflowModel.PROP_SITE_QUERY_NG_CONSIDER_REPLY_OUTCOME, LyseWorkflowModel.SiteQueryNgConsiderReplyUserTaskOutcome.FOR_CLARIFICATION.getValue());

		_authenticationComponent.setCurrentUser(companyUser);
		tasks = workflowService.getPooledTasks(companyUser);
		// After the responsible user switch the company user has no pooled task, and the next
		// for-clarification task goes to the contractor only.
		Assert.assertEquals(0, tasks.size());
		_authenticationComponent.setCurrentUser(contractorUser);
		tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(1, tasks.size());
		forClarificationTask = tasks.get(0);
		Assert.assertEquals("lysewf:sqNgForClarificationUserTask", forClarificationTask.getName());
		Assert.assertEquals(LyseModel.SiteQueryNgStatus.FOR_CLARIFICATION.getValue(),_nodeService.getProperty(siteQueryNodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS));
		taskProperties = forClarificationTask.getProperties();
		// The due date changed on the consider reply task must carry into the new task.
		Assert.assertEquals(newDueDate, taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE));
		assertTaskProperties(siteQueryNodeRef, forClarificationTask, taskProperties);
		Assert.assertEquals(taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));
		assertAttachmentAssociatedToDatalist(siteQueryNodeRef, "Site Queries", attachment);

		// Reply to TQ with attachment
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		transitionWithOutcome(forClarificationTask, LyseWorkflowModel.PROP_SITE_QUERY_NG_FOR_CLARIFICATION_OUTCOME, LyseWorkflowModel.SiteQueryNgForClarificationUserTaskOutcome.REPLY.getValue());

		// New consider reply task for contractor
		_authenticationComponent.setCurrentUser(contractorUser);
		tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(1, tasks.size());
		considerReplyTask = tasks.get(0); 
		Assert.assertEquals("lysewf:sqNgConsiderReplyUserTask", considerReplyTask.getName());
		taskProperties = considerReplyTask.getProperties();
		assertTaskProperties(siteQueryNodeRef, considerReplyTask, taskProperties);
		assertAttachmentAssociatedToDatalist(siteQueryNodeRef, "Site Queries", attachment);

		// Close TQ
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// The conclusion is put into the task properties before closing and must afterwards be
		// found on the item itself.
		String conclusion = "OK great! Then we conclude that this TQ can be closed.";
		taskProperties.put(LyseModel.PROP_SITE_QUERY_NG_CONCLUSION, conclusion);
		transitionWithOutcome(considerReplyTask, LyseWorkflowModel.PROP_SITE_QUERY_NG_CONSIDER_REPLY_OUTCOME, LyseWorkflowModel.SiteQueryNgConsiderReplyUserTaskOutcome.CLOSE.getValue());
		assertAttachmentAssociatedToDatalist(siteQueryNodeRef, "Site Queries", attachment);
		Assert.assertEquals(conclusion, _nodeService.getProperty(siteQueryNodeRef, LyseModel.PROP_SITE_QUERY_NG_CONCLUSION));
		// Once closed, neither user has a pooled task left.
		tasks = workflowService.getPooledTasks(contractorUser);
		Assert.assertEquals(0, tasks.size());
		tasks = workflowService.getPooledTasks(companyUser);
		Assert.assertEquals(0, tasks.size());
		assertProcessEnded(workflowInstanceId);
		// Ending the process clears the workflow id stored on the item, so it reads back as null.
		workflowId = (String)_nodeService.getProperty(siteQueryNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
		Assert.assertEquals(LyseModel.SiteQueryNgStatus.CLOSED.getValue(),_nodeService.getProperty(siteQueryNodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS));
	}

	@Test
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(contractorUser);
		NodeRef datalistItemNodeRef = createDatalistItem();
		_nodeService.createAssociation(datalistItemNodeRef, companyUserNodeRef, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS);
		// Starts the workflow through a call whose result holds a "workflows" entry, whose string
		// form is parsed below as a JSON array with exactly one workflow.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);

		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		Assert.assertEquals(1, jsonWorkflows.length());
		JSONObject jsonWorkflow = (JSONObject)jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);
		// A rejected first delete must carry the message about ongoing workflows; the item must
		// then be removable by the second call.
		try {
			deleteNode(datalistItemNodeRef);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}
		// Should now have ended the workflow before node is deleted
		deleteNode(datalistItemNodeRef);
		Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
	}

	/**
	 * Compares seven site query properties one by one between the item and the task map; two nulls
	 * compare equal, so a property still unset on both sides, such as the conclusion before
	 * closing, passes.
	 */
	private void assertTaskProperties(NodeRef nodeRef,
			WorkflowTask task, Map<QName, Serializable> taskProperties) {

		logger.info("Task properties: " + taskProperties.keySet());

		/*
		 * Assert that the task contains the relevant data from the datalist item
		 */
		// Ensure non standard task parameters
		Assert.assertEquals(nodeRef, task.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

		// Ensure properties
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_TYPE), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_TYPE));
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_HEADING), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_HEADING));
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_DUE_DATE), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE));
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_QUERY), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_QUERY));
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_CONCLUSION), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_CONCLUSION));
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_REFERENCE), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_REFERENCE));
		Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS), taskProperties.get(LyseModel.PROP_SITE_QUERY_NG_STATUS));
	}

	/**
	 * Checks both the association and the folder layout: the attachment's primary parent must be
	 * named after the item's data list item id, and that folder's parent must be named
	 * attachmentFolderName, for example Site Queries, then the id, then the file.
	 */
	private void assertAttachmentAssociatedToDatalist(NodeRef datalistItem, String attachmentFolderName, NodeRef attachment) {
		/*
		 * Assert that attachment was associated to datalist item
		 */
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(datalistItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// The item always starts with one attachment from its creation, so the size check alone
		// proves nothing; the contains check below identifies this particular attachment.
		Assert.assertTrue(dlAttachments.size() > 0);
		Assert.assertTrue(dlAttachments.contains(attachment));

		/*
		 * Assert that the folder where the datalist attachments should already be added exists
		 * under the correct folder, and that the naming is OK
		 */
		Serializable datalistId = _nodeService.getProperty(datalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(),_nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals(attachmentFolderName, _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
	}

	/**
	 * Fails fast when the site has no data lists container or no list named Site Queries, before
	 * anything is created.
	 */
	private NodeRef createDatalistItem() {
		if(!_siteService.hasContainer(site.getShortName(), "dataLists")){
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		NodeRef siteQueryDataList = projectService.getDataListByName(datalistContainer, "Site Queries");
		Assert.assertNotNull("Named data list does not exist: Site Queries", siteQueryDataList);
		return createDatalistItem(siteQueryDataList);
	}

	/**
	 * Runs in a new read-write retrying transaction (readOnly false, requiresNew true), so the
	 * item is committed before the workflow is started on it.
	 */
	private NodeRef createDatalistItem(final NodeRef datalistNodeRef){
		// Created outside the callback, but on a retry the same keys are put again, so repeated
		// runs of the callback leave the map unchanged.
		final PropertyMap properties = new PropertyMap();
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_SITE_QUERY_NG_TYPE, tqType);
				properties.put(LyseModel.PROP_SITE_QUERY_NG_HEADING, tqHeading);
				properties.put(LyseModel.PROP_SITE_QUERY_NG_QUERY, tqQuery);
				properties.put(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE, tqDueDate);
				properties.put(LyseModel.PROP_SITE_QUERY_NG_REFERENCE, tqReference);
				// The child association name is a random GUID, so repeated items in the same list
				// never clash by name.
				NodeRef datalistItemNodeRef  = _nodeService.createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), 
						LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST, properties).getChildRef();

				// Each item starts with one document from the document library, associated as an
				// attachment.
				NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
				Assert.assertNotNull(attachment);
				_nodeService.createAssociation(datalistItemNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				return datalistItemNodeRef;
			}
		}, false, true);
	}

	/**
	 * Starts the workflow in its own new read-write transaction and returns the instance id
	 * reported by the start.
	 */
	private String start(final NodeRef nodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(nodeRef);
			}
		}, false, true);
	}

}
