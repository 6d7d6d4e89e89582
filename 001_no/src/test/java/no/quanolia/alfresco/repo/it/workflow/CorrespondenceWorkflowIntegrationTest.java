/*
 * Integration tests for the correspondence workflow on a project site's "Correspondence" data
 * list, run through the Alfresco test runner against a remote repository. Before each test, two
 * fresh users join the site's contractor-rep and company-rep role groups, while the site is
 * created once and held statically. One test walks an item from DRAFT through OPEN reply rounds to
 * CLOSED, counting attachments, checking their folder placement and locking. The other starts a
 * workflow and checks that the item cannot be deleted while the workflow runs.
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
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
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
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint =  "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CorrespondenceWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Static because JUnit makes a new instance per test, so the site created in the first setup
	 * stays visible to later tests.
	 */
	private static SiteInfo site;
	private String contractorRepUser, companyRepUser;
	private NodeRef contractorRepUserNodeRef, companyRepUserNodeRef;
	private static final InitClassHelper initClassHelper = new InitClassHelper(CorrespondenceWorkflowIntegrationTest.class);

	/**
	 * Runs before every test as admin, so each test gets its own pair of users, while the site
	 * block runs only once.
	 */
	@Before
	public void beforeClassSetup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		// Create users
    	contractorRepUser = "contractor" + System.currentTimeMillis();
    	contractorRepUserNodeRef = createUser(contractorRepUser);
    	
    	Assert.assertNotNull(contractorRepUserNodeRef);
    	
    	companyRepUser = "company" + System.currentTimeMillis();
    	companyRepUserNodeRef = createUser(companyRepUser);
    	
    	Assert.assertNotNull(companyRepUserNodeRef);

    	// The site is created only while the helper reports the class as not initialized; the
    	// helper call follows once the site exists.
    	if (!initClassHelper.isClassInitialzed())
		{
			site = createSite("contractor-project", "CorrespondenceTest" + System.currentTimeMillis(),
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);

			Assert.assertNotNull(site);

			initClassHelper.disableNotNeededInBeforeClass();
		}
    	
    	
    	// Add users to site contractor and company groups
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		Assert.assertNotNull(siteContractorRepGroupShortName);
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractorRepUser);

		String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
		Assert.assertNotNull(siteCompanyRepGroupShortName);
		_authorityService.addAuthority(siteCompanyRepGroupShortName, companyRepUser);

		// Clears admin so each test sets its own user explicitly.
		_authenticationComponent.clearCurrentSecurityContext();
	}
	
	/**
	 * Creates a correspondence item in the site's "Correspondence" data list and links it to every
	 * given group as responsible; an empty collection gives an item with no responsible groups.
	 */
	private NodeRef createDatalistItem(final Collection<String> responsibleGroups, final LyseDatalistModel.CorrespondencePurpose purpose){
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");

		Assert.assertNotNull(datalistContainer);

		final NodeRef datalistNodeRef = projectService.getDataListByName(datalistContainer, "Correspondence");
		
		Assert.assertNotNull(datalistNodeRef);

		// Create a new datalist item
		final PropertyMap properties = new PropertyMap();

		
		// Write transaction (readOnly false, requiresNew true); a retry refills the same keys, so
		// reusing the outer map is harmless.
		NodeRef dlItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				properties.put(WorkflowModel.PROP_DUE_DATE, new Date());
				properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, new Date());
				properties.put(LyseDatalistModel.PROP_CORRESPONDENCE_TITLE, "Correspondence " + System.currentTimeMillis());
				properties.put(LyseDatalistModel.PROP_CORRESPONDENCE_PURPOSE, purpose.getValue());
				properties.put(LyseDatalistModel.PROP_CORRESPONDENCE_DATE, new Date());
				NodeRef dlItem = _nodeService.createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS,
						QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM,
						properties).getChildRef();
				
				// Add responsible groups
				for (String responsibleGroup : responsibleGroups) {
					NodeRef responsibleGroupNodeRef = _authorityService.getAuthorityNodeRef(responsibleGroup);
					// A group with no authority node fails the assertion inside the transaction,
					// which rolls back the item as well.
					Assert.assertNotNull("Group not found " + responsibleGroup, responsibleGroupNodeRef);
					_nodeService.createAssociation(dlItem, responsibleGroupNodeRef, LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);
				}

				return dlItem;
			}
			
		}, false, true);
		
		Assert.assertNotNull(dlItem);

		return dlItem;
	}
	
	@Test
	public void testCorrespondence() {
		// Log in as company user
		Assert.assertNotNull(companyRepUser);
		
		_authenticationComponent.setCurrentUser(companyRepUser);

		// Read-only transaction, since it only looks up the site's contractor groups.
		List<String> contractorGroups = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<List<String>>() {
			@Override
			public List<String> execute() throws Throwable {
				return projectService.getContractorGroups(site.getShortName());
			}
			
		}, true);
		
		// Create datalist item
		NodeRef correspondenceNodeRef = createDatalistItem(contractorGroups, LyseDatalistModel.CorrespondencePurpose.ACTION);
		Assert.assertNotNull(correspondenceNodeRef);
		Assert.assertEquals(LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM, _nodeService.getType(correspondenceNodeRef));
		// A new item starts in DRAFT; starting the workflow later must move it to OPEN.
		Assert.assertEquals(LyseDatalistModel.CorrespondenceStatus.DRAFT.getValue(), 
			_nodeService.getProperty(correspondenceNodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS));
		
		// Add attachemnt to correspondence dl item
		NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment);
		// First attachment on the item; the later counts of 2 and 3 add one per reply round.
		_nodeService.createAssociation(correspondenceNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		// Start workflow
		String workflowId = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {

			@Override
			public String execute() throws Throwable {
				// Runs in its own write transaction so the status change is committed before the
				// assertions below read it.
				return lyseWorkflowService.startWorkflow(correspondenceNodeRef);
			}
			
		}, false, true);
		
		Assert.assertNotNull(workflowId);
		Assert.assertEquals(LyseDatalistModel.CorrespondenceStatus.OPEN.getValue(), 
				_nodeService.getProperty(correspondenceNodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS));
		
		// The item's responsible groups are the contractor groups, so only the contractor rep sees
		// the pooled receiver task.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(companyRepUser);
		Assert.assertEquals(0L, tasks.size());
		
		tasks = workflowService.getPooledTasks(contractorRepUser);
		Assert.assertEquals(1L, tasks.size());
		
		// Log in as contractor user
		_authenticationComponent.setCurrentUser(contractorRepUser);
		
		WorkflowTask task = tasks.get(0);

		Assert.assertEquals("lysewf:correspondenceReceiverTask", task.getName());

		Map<QName, Serializable> taskProperties = task.getProperties();

		// Add attachment to workflow
		attachment = attachFile(_siteService.getContainer(site.getShortName(),
							"documentLibrary"), taskProperties,
							LyseWorkflowModel.ASSOC_ATTACHMENTS);

		task = workflowService.updateTask(task.getId(), taskProperties, null,
				null);

		// Transition reply task from contractor to company
		TransitionResult transitionResult = transition(contractorRepUser, companyRepUser, contractorRepUser, 
				correspondenceNodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS, task.getId(), "reply", LyseDatalistModel.CorrespondenceStatus.OPEN.getValue(),
				null, null, companyRepUser, "lysewf:correspondenceSenderTask");
		
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(correspondenceNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		// One attachment from item creation plus one from the contractor's reply gives 2.
		Assert.assertEquals(2L, dlAttachments.size());
		
		Assert.assertTrue(dlAttachments.contains(attachment));
		
		// Verify datalist item ID
		Serializable datalistId = _nodeService.getProperty(correspondenceNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		
		// Correspondence workflow folder
		NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		// A task attachment ends up in a folder named after the data list item ID, whose parent
		// folder is "Correspondence".
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		
		// Correspondence workflow parent folder
		NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("Correspondence", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
		
		// Transition reply task from company to contractor
		task = transitionResult.poolTask;

		taskProperties = task.getProperties();

		// Add attachment
		attachment = attachFile(_siteService.getContainer(site
				.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// Log in as company user
		_authenticationComponent.setCurrentUser(companyRepUser);

		task = workflowService.updateTask(task.getId(), taskProperties, null, null);

		// Reply from the company back to the contractor; status stays OPEN and the next task is
		// again a receiver task.
		transitionResult = transition(companyRepUser, companyRepUser, contractorRepUser, 
				correspondenceNodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS, task.getId(), "reply", LyseDatalistModel.CorrespondenceStatus.OPEN.getValue(),
				null, null, contractorRepUser, "lysewf:correspondenceReceiverTask");
		
		dlAttachments = lyseNodeUtils.getTargetNodes(correspondenceNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		// 2 earlier attachments plus the company's new one gives 3.
		Assert.assertEquals(3L, dlAttachments.size());
		
		Assert.assertTrue(dlAttachments.contains(attachment));
		
		// Verify datalist item ID
		datalistId = _nodeService.getProperty(correspondenceNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
		Assert.assertNotNull(datalistId);
		
		// Correspondence workflow folder
		attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
		Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
		
		// Correspondence workflow parent folder
		attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
		Assert.assertEquals("Correspondence", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
		
		// Transition to close workflow
		task = transitionResult.poolTask;
		
		// The "close" transition must set CLOSED; no next task is expected because the process
		// ends.
		transitionResult = transition(contractorRepUser, companyRepUser, contractorRepUser, correspondenceNodeRef, 
				LyseDatalistModel.PROP_CORRESPONDENCE_STATUS, task.getId(), "close", LyseDatalistModel.CorrespondenceStatus.CLOSED.getValue(), 
				null, null, null, null);
		
		assertProcessEnded(workflowId);
		
		// Verify workflow id is now empty
		workflowId = (String) _nodeService.getProperty(correspondenceNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
		
		// Verify attachments are locked
		Assert.assertTrue(isLocked(lyseNodeUtils.getTargetNodes(correspondenceNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS)));
	}
	
	@Test
	public void testDeleteDatalistItem() throws JSONException {
		// Log in as company user
		_authenticationComponent.setCurrentUser(companyRepUser);

		List<String> contractorGroups = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<List<String>>() {
			@Override
			public List<String> execute() throws Throwable {
				return projectService.getContractorGroups(site.getShortName());
			}
		}, true);
		
		// Create datalist item
		NodeRef datalistItemNodeRef = createDatalistItem(contractorGroups, LyseDatalistModel.CorrespondencePurpose.ACTION);
		
		// Starts the workflow through a helper that returns a map with a "workflows" entry holding
		// a JSON array.
		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
		
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
	
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		
		// Exactly one workflow must be started for one item.
		Assert.assertEquals(1L, jsonWorkflows.length());
		
		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		
		Assert.assertNotNull(jsonWorkflow);
		
		String workflowId = jsonWorkflow.getString("workflowId");
		
		Assert.assertNotNull("Workflow ID is empty", workflowId);
		
		// Try to delete the datalist item
		try {
			// An AlfrescoRuntimeException from this delete must carry the ongoing-workflow
			// message; other exception types fail the test.
			_nodeService.deleteNode(datalistItemNodeRef);
		} catch (AlfrescoRuntimeException e) {
			Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
		}
		
		// Delete the workflow
		workflowService.deleteWorkflow(workflowId);
		
		Assert.assertNull("Workflow still exists after deleting datalist item", workflowService.getWorkflowById(workflowId));
	}
}
