/*
 * Drives the civil milestone approval and invoicing workflow through whole runs against a running
 * repository, acting in turn as the contractor, company and project controller site roles. After
 * each step it checks the data list item's status, attachments, locks and read permissions. Before
 * each test, setup removes old instances of the process, builds a fresh private project site and
 * four users with time-stamped names, and puts those users into site role groups. Each test then
 * creates a milestone item in the site's milestone data list through createDatalistItem. It moves
 * the workflow on with transition, feeding each call the pooled task from the previous
 * TransitionResult. The current user set on the authentication component decides who acts, so
 * every switch of user comes before the calls it is meant to govern.
 */
package no.quanolia.alfresco.repo.it.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CivilMilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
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
 * Integration test for the civil milestone approval and invoicing workflow.
 *
 */
@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilMilestonesInvoicesWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	
	/**
	 * Engine-qualified process definition name in the form the Alfresco workflow service uses;
	 * setup passes it to deleteWorkflows so each test starts with no running instances of this
	 * process.
	 */
	private static final String WORKFLOW_NAME = "activiti$civilMilestoneApprovalProcess";
	
	private static final Logger logger = Logger.getLogger(CivilMilestonesInvoicesWorkflowIntegrationTest.class);
	
	/**
	 * Replaced in every setup with a newly created private project site, so each test works on its
	 * own site and data lists.
	 */
	private SiteInfo site;
	/**
	 * User names are a role prefix plus the current time in milliseconds, so a repeated run never
	 * reuses a user already in the repository.
	 */
	private String contractorRepUser;
	private String companyRepUser;
	private String projectControllerUser;
	private String observerUser;
	/**
	 * Static, so every test instance shares these references, but setup overwrites all four before
	 * each test, so a test always sees the users it has just created.
	 */
	private static NodeRef contractorRepUserNodeRef;
	private static NodeRef companyRepUserNodeRef;
	private static NodeRef projectControllerUserNodeRef;
	private static NodeRef observerUserNodeRef;
	
	/**
	 * Invoice figures that createDatalistItem writes onto invoiceable items and that the asserts
	 * compare against. testCreateInvoiceableMilestone changes them in place; the change stays
	 * inside that test because JUnit 4 builds a new instance for each test method.
	 */
	private double invoicePercentage = 50;
	private double invoiceAmountEUR = 100;
	private double invoiceAmountNOK = 800;
	private String invoicePO = "PO-123456";


	
	/**
	 * Runs before each test as the admin user, who can create sites, users and group memberships.
	 */
	@Before 
	public void setup() {
		logger.info("Enter setup");
		
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		
		// Clears earlier instances before any new item is created, so the pooled-task counts
		// asserted later only see tasks from this test.
		deleteWorkflows(WORKFLOW_NAME);
		
		// The site name takes the current time, so each setup gets a new site. Its project type
		// provides the data list container and the milestone list that createDatalistItem looks
		// up.
		site = createSite(
				"civil-site", 
				"MilestoneTest" + System.currentTimeMillis(), 
				SiteVisibility.PRIVATE,
				LyseProjectModel.TYPE_PROJECT,
				null);
		Assert.assertNotNull(site);
		
		// The prefixes differ, so two users created in the same millisecond still get distinct
		// names.
		contractorRepUser = "contractor" + System.currentTimeMillis();
		contractorRepUserNodeRef = createUser(contractorRepUser);
		Assert.assertNotNull(contractorRepUserNodeRef);
		
		companyRepUser = "company" + System.currentTimeMillis();
		companyRepUserNodeRef = createUser(companyRepUser);
		Assert.assertNotNull(companyRepUserNodeRef);
		
		projectControllerUser = "controller" + System.currentTimeMillis();
		projectControllerUserNodeRef = createUser(projectControllerUser);
		Assert.assertNotNull(projectControllerUserNodeRef);
		
		observerUser = "observer" + System.currentTimeMillis();
		observerUserNodeRef = createUser(observerUser);
		
		// Membership in the SiteCompanyObs role group is what the approval tests depend on when
		// they finally check that this user can read the approved milestone and its attachment.
		String siteCompanyObsGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyObs");
		_authorityService.addAuthority(siteCompanyObsGroupShortName, observerUser);
		
		// getSiteRoleGroup gives the group authority for a role on this site, and addAuthority
		// makes the user a member. The pooled tasks asserted in the tests are looked up per user
		// through these memberships.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		Assert.assertNotNull(siteContractorRepGroupShortName);
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractorRepUser);

		String siteControllerGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteProjectController");
		Assert.assertNotNull(siteControllerGroupShortName);
		_authorityService.addAuthority(siteControllerGroupShortName, projectControllerUser);
		
		String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
		Assert.assertNotNull(siteCompanyRepGroupShortName);
		_authorityService.addAuthority(siteCompanyRepGroupShortName, companyRepUser);
        
        // Leaves no user signed in, so every test must set its acting user before it touches the
        // repository.
        _authenticationComponent.clearCurrentSecurityContext();
	}
	
	/**
	 * Finds the site's milestone data list by its display name and creates one item in it. The
	 * test fails at once if the site has no data list container.
	 */
	private NodeRef createDatalistItem(boolean invoiceable) {
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		Assert.assertNotNull(datalistContainer);

		// This list name is also the name that the approval tests expect on the folder holding
		// each item's attachment folder.
		NodeRef milestoneDatalist = projectService.getDataListByName(datalistContainer, "Milestones and invoicing");
		Assert.assertNotNull(milestoneDatalist);
		
		return createDatalistItem(milestoneDatalist, invoiceable);
	}

	/**
	 * Creates a civil milestone item under the given list in its own writable transaction and
	 * returns the new node.
	 */
	private NodeRef createDatalistItem(final NodeRef datalistNodeRef, final boolean invoiceable) {
		Assert.assertNotNull(datalistNodeRef);
		// Declared outside the callback, but the callback fills it. On a retry each put overwrites
		// the same key, so the map ends up with the same contents.
		final PropertyMap properties = new PropertyMap();
		// The two flags ask for a writable, new transaction, which commits before this method
		// returns; later service calls and workflow steps therefore see the item as stored.
		final NodeRef dlItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				// Both due dates and the forecast date are thirty days after now, while the
				// milestone date is the moment of creation.
				Calendar cal = Calendar.getInstance();
		        cal.add(Calendar.DATE, 30);
		        properties.put(WorkflowModel.PROP_DUE_DATE, cal.getTime());
		        properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, cal.getTime());
		        properties.put(LyseModel.PROP_CIVIL_MILESTONE_DATE, new Date());
				properties.put(LyseModel.PROP_CIVIL_MILESTONE_HEADING, "Milestone heading " + System.currentTimeMillis());
				properties.put(LyseModel.PROP_CIVIL_MILESTONE_INVOICEABLE, invoiceable);
				// Every item gets the same fixed ID; items are kept apart by their node and by the
				// data list item id the repository assigns.
				properties.put(LyseModel.PROP_CIVIL_MILESTONE_ID, "M01");
				properties.put(LyseModel.PROP_CIVIL_MILESTONE_FORECAST_DATE, cal.getTime());
				// Only invoiceable items get invoice figures; the two approval-only tests leave
				// these properties unset.
				if (invoiceable) {
					properties.put(LyseDatalistModel.PROP_INVOICE_PERCENTAGE, invoicePercentage);
					properties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, invoiceAmountEUR);
					properties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, invoiceAmountNOK);
					properties.put(LyseDatalistModel.PROP_INVOICE_PO, invoicePO);
				}
		        // The child association name is a fresh GUID, so repeated creation in one list
		        // never clashes on name.
		        final NodeRef dlItem = _nodeService.createNode(datalistNodeRef, 
						ContentModel.ASSOC_CONTAINS, 
						QName.createQName(GUID.generate()), 
						LyseDatalistModel.TYPE_CIVIL_MILESTONE,
						properties).getChildRef();
		        return dlItem;
			}
		}, false, true);

		Assert.assertNotNull(dlItem);
		return dlItem;
	}
	
	/**
	 * Runs a non-invoiceable milestone through submit, reject, resubmit and approve, ending with
	 * the process closed and the attachments locked.
	 */
	@Test
	public void testCreateMilestone() {
		Assert.assertNotNull(companyRepUser);
		// The company rep creates the item and starts the workflow; the contractor only takes over
		// at the first task.
		_authenticationComponent.setCurrentUser(companyRepUser);
        
        NodeRef milestoneNodeRef = createDatalistItem(false);
        Assert.assertNotNull(milestoneNodeRef);
        // A document named by a GUID becomes the item's only attachment before the workflow
        // starts; the counts asserted later grow from this one.
        NodeRef dlAttachment = createDocument(
        		_siteService.getContainer(site.getShortName(), "documentLibrary"), 
        		GUID.generate());
        Assert.assertNotNull(dlAttachment);
        _nodeService.createAssociation(milestoneNodeRef, dlAttachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        
        // Status is not among the properties createDatalistItem writes, yet the new item must
        // already read as DRAFT.
        Assert.assertEquals(
        		CivilMilestoneStatus.DRAFT.getValue(),
        		_nodeService.getProperty(milestoneNodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS));

        // Starting the workflow must lock the existing attachment and record the process id on the
        // item, as the following asserts check.
        startWorkflow(milestoneNodeRef);
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertNotNull(dlAttachments);
        Assert.assertEquals(1, dlAttachments.size());
        Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        
        // Kept so that, after the final approval, assertProcessEnded can check this very process.
        String workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
        
        _authenticationComponent.setCurrentUser(contractorRepUser);
        
        // check task of assignee for attached file
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
        // A new user on a new site has no other pooled work, so exactly one task, the contractor's
        // document task, must be waiting.
        Assert.assertEquals(1, tasks.size());
        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilDocumentMilestoneTask", task.getName());

		// create a dummy attachment to be added to the datalist file (instead of document attachment)
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        // Milestone documents reach the workflow as an added task association, not as a property,
        // which is why they go into this map for updateTask.
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS, Collections.singletonList(
        		createDocument(
        				_siteService.getContainer(site.getShortName(), "documentLibrary"),
        				"Test.doc")));
        
    	// create attachment
        Map<QName, Serializable> taskProperties = task.getProperties();
		// attachFile receives the task's own property map and the attachments association, and
		// returns the new file that later asserts look for among the item's attachments.
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
    	// The task must hold the milestone document and the attached file before it is moved on;
    	// no associations are removed here.
    	workflowService.updateTask(task.getId(), taskProperties, addedAssociations, null);
    	// The contractor submits without an outcome value; the expected status is FOR_APPROVAL,
    	// with the company approval task to be pooled to the company rep next.
    	TransitionResult result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser,
				milestoneNodeRef, 
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				task.getId(), 
				null,
				CivilMilestoneStatus.FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveMilestoneTask");
    	// Only the pooled task is expected after a submit; the company and contractor task slots
    	// of the result stay empty.
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
    	// Check attached documents have the LOCKED aspect
    	for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS)) {
    		// Every milestone document submitted for approval must carry the LOCKED aspect while
    		// the approval task is open.
    		Assert.assertTrue("Does not have LOCKED aspect", _nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
    	}
    	
    	dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	// The count rises from 1 after the contractor's task added a milestone document and an
    	// attached file.
    	Assert.assertEquals(3, dlAttachments.size());
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

    	// The attached file must sit in a folder named after the item's data list item id, and
    	// that folder in one named after the milestone data list.
    	Serializable datalistId = _nodeService.getProperty(milestoneNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
    	Assert.assertNotNull(datalistId);
    	NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
    	Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
    	NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
    	Assert.assertEquals("Milestones and invoicing", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
    	
    	// as company rep; reject
		task = result.poolTask;
        taskProperties = task.getProperties();

    	// create attachment
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

        _authenticationComponent.setCurrentUser(companyRepUser);
        // The update is made as the company rep, to whom the approval task is pooled, and it
        // stores the new attachment on the task.
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);

		// Rejecting sets NOT_APPROVED and must return the document task to the contractor's pool.
		result = transition(
				companyRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.REJECTED.getValue(), 
				CivilMilestoneStatus.NOT_APPROVED.getValue(), 
				null, 
				null, 
				contractorRepUser,
				"lysewf:civilDocumentMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
    	// Check attached documents have no longer the LOCKED aspect
    	for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS)) {
    		// Rejection must remove the LOCKED aspect that submission placed on the milestone
    		// documents.
    		Assert.assertFalse(_nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
    	}

		// as contractor; send for approval again
		result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				null, 
				CivilMilestoneStatus.FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveMilestoneTask");
    	// Resubmitting without new files gives the same result shape as the first submit: only a
    	// pooled approval task for the company rep.
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
		// as company rep; approve
		result = transition(
				companyRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.APPROVED.getValue(), 
				CivilMilestoneStatus.APPROVED.getValue(), 
				null, 
				null, 
				null,
				null);
		
		// check that attachment was added as association
		dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	// With no expected next user or task passed to transition, the approval must leave no task
    	// at all, as asserted further down.
    	Assert.assertNotNull(dlAttachments);
    	// Three from the first submit plus the file attached during the rejection.
    	Assert.assertEquals(4, dlAttachments.size());
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
    	// After approval every attachment of the item must be locked, including the one that
    	// existed before the workflow started.
    	Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
		
		// assert that workflow has ended
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.poolTask);
		// Uses the process id read right after start, because the item no longer holds it once the
		// process has ended.
		assertProcessEnded(workflowId);
		
		workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// The item's workflow id must be cleared when the process ends, leaving the item free for
		// a new run.
		Assert.assertNull(workflowId);
		
		// ensure observer has read
		_authenticationComponent.setCurrentUser(observerUser);
		// The observer's read access to both the item and the approval-phase attachment comes from
		// the SiteCompanyObs membership granted in setup.
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(milestoneNodeRef, PermissionService.READ));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(attachment, PermissionService.READ));
		
		// Leaves the company rep as the signed-in user when the test ends.
		_authenticationComponent.setCurrentUser(companyRepUser);
	}
	
	/**
	 * Same path as testCreateMilestone, except that the contractor starts the workflow; every
	 * later expectation is unchanged, so the starting user must not alter locks, counts, tasks or
	 * final state.
	 */
	@Test
	public void testCreateMilestoneStartWfAsContractor() {
		Assert.assertNotNull(companyRepUser);
		_authenticationComponent.setCurrentUser(companyRepUser);
        
        NodeRef milestoneNodeRef = createDatalistItem(false);
        Assert.assertNotNull(milestoneNodeRef);
        NodeRef dlAttachment = createDocument(
        		_siteService.getContainer(site.getShortName(), "documentLibrary"), 
        		GUID.generate());
        Assert.assertNotNull(dlAttachment);
        _nodeService.createAssociation(milestoneNodeRef, dlAttachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        
        Assert.assertEquals(
        		CivilMilestoneStatus.DRAFT.getValue(),
        		_nodeService.getProperty(milestoneNodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS));

        // The item was created by the company rep, but the contractor starts the workflow on it.
        _authenticationComponent.setCurrentUser(contractorRepUser);
        startWorkflow(milestoneNodeRef);
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertNotNull(dlAttachments);
        Assert.assertEquals(1, dlAttachments.size());
        Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        
        String workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        _authenticationComponent.setCurrentUser(contractorRepUser);
        
        // check task of assignee for attached file
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
        // Even when the contractor starts the process, the first task goes to the contractor's
        // pool, and only one task is waiting.
        Assert.assertEquals(1, tasks.size());
        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilDocumentMilestoneTask", task.getName());

		// create a dummy attachment to be added to the datalist file (instead of document attachment)
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS, Collections.singletonList(
        		createDocument(
        				_siteService.getContainer(site.getShortName(), "documentLibrary"),
        				"Test.doc")));
        
    	// create attachment
        Map<QName, Serializable> taskProperties = task.getProperties();
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
    	workflowService.updateTask(task.getId(), taskProperties, addedAssociations, null);
    	// Submission by the contractor must again lead to FOR_APPROVAL and a company approval
    	// task.
    	TransitionResult result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser,
				milestoneNodeRef, 
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				task.getId(), 
				null,
				CivilMilestoneStatus.FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
    	// Check attached documents have the LOCKED aspect
    	for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS)) {
    		Assert.assertTrue("Does not have LOCKED aspect", _nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
    	}
    	
    	dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	// Same count as when the company rep started the process, showing the starting user does
    	// not change which nodes become attachments.
    	Assert.assertEquals(3, dlAttachments.size());
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

    	Serializable datalistId = _nodeService.getProperty(milestoneNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
    	Assert.assertNotNull(datalistId);
    	NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
    	// Filing of attachments into the item-id folder must not depend on who started the
    	// workflow.
    	Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
    	NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
    	Assert.assertEquals("Milestones and invoicing", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
    	
    	// as company rep; reject
		task = result.poolTask;
        taskProperties = task.getProperties();

    	// create attachment
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

        _authenticationComponent.setCurrentUser(companyRepUser);
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);

		result = transition(
				companyRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.REJECTED.getValue(), 
				CivilMilestoneStatus.NOT_APPROVED.getValue(), 
				null, 
				null, 
				contractorRepUser,
				"lysewf:civilDocumentMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	// Rejection must again hand the document task back to the contractor.
    	Assert.assertNotNull(result.poolTask);
    	
    	// Check attached documents have no longer the LOCKED aspect
    	for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS)) {
    		Assert.assertFalse(_nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
    	}

		// as contractor; send for approval again
		result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				null, 
				CivilMilestoneStatus.FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
		// as company rep; approve
		result = transition(
				companyRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.APPROVED.getValue(), 
				CivilMilestoneStatus.APPROVED.getValue(), 
				null, 
				null, 
				null,
				null);
		
		// check that attachment was added as association
		dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	Assert.assertNotNull(dlAttachments);
    	// The rejection-phase file adds to the three from the first submit.
    	Assert.assertEquals(4, dlAttachments.size());
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
    	Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
		
		// assert that workflow has ended
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.poolTask);
		// The process started by the contractor must end on approval just like one started by the
		// company rep.
		assertProcessEnded(workflowId);
		
		workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);
		
		// ensure observer has read
		_authenticationComponent.setCurrentUser(observerUser);
		// Observer read access must not depend on who started the workflow.
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(milestoneNodeRef, PermissionService.READ));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(attachment, PermissionService.READ));
		
		_authenticationComponent.setCurrentUser(companyRepUser);
	}

	/**
	 * Runs an invoiceable milestone through milestone approval and then through invoice submit,
	 * reject, resubmit and approve, checking that invoice data moves between task and item in both
	 * directions.
	 */
	@Test
	public void testCreateInvoiceableMilestone() {
		Assert.assertNotNull(companyRepUser);
		_authenticationComponent.setCurrentUser(companyRepUser);
        
        // Passing true writes the invoice figures, which the invoice tasks later expect to carry.
        NodeRef milestoneNodeRef = createDatalistItem(true);
        Assert.assertNotNull(milestoneNodeRef);
        NodeRef dlAttachment = createDocument(
        		_siteService.getContainer(site.getShortName(), "documentLibrary"), 
        		GUID.generate());
        Assert.assertNotNull(dlAttachment);
        _nodeService.createAssociation(milestoneNodeRef, dlAttachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        
        Assert.assertEquals(
        		CivilMilestoneStatus.DRAFT.getValue(),
        		_nodeService.getProperty(milestoneNodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS));

        // Start and milestone approval behave as in the non-invoiceable tests; the difference
        // appears only after approval.
        startWorkflow(milestoneNodeRef);
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertNotNull(dlAttachments);
        Assert.assertEquals(1, dlAttachments.size());
        Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        
        String workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));
        
        _authenticationComponent.setCurrentUser(contractorRepUser);
        
        // check task of assignee for attached file
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilDocumentMilestoneTask", task.getName());

		// create a dummy attachment to be added to the datalist file (instead of document attachment)
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS, Collections.singletonList(
        		createDocument(
        				_siteService.getContainer(site.getShortName(), "documentLibrary"),
        				"Test.doc")));
        
    	// create attachment
        Map<QName, Serializable> taskProperties = task.getProperties();
		NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
    	workflowService.updateTask(task.getId(), taskProperties, addedAssociations, null);
    	TransitionResult result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser,
				milestoneNodeRef, 
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				task.getId(), 
				null,
				CivilMilestoneStatus.FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
    	// Check attached documents have the LOCKED aspect
    	for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS)) {
    		Assert.assertTrue("Does not have LOCKED aspect", _nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
    	}
    	
    	dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	Assert.assertEquals(3, dlAttachments.size());
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

    	Serializable datalistId = _nodeService.getProperty(milestoneNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
    	Assert.assertNotNull(datalistId);
    	NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
    	Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
    	NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
    	Assert.assertEquals("Milestones and invoicing", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
    	
    	// as company rep; reject
		task = result.poolTask;
        taskProperties = task.getProperties();

    	// create attachment
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

        _authenticationComponent.setCurrentUser(companyRepUser);
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);

		result = transition(
				companyRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.REJECTED.getValue(), 
				CivilMilestoneStatus.NOT_APPROVED.getValue(), 
				null, 
				null, 
				contractorRepUser,
				"lysewf:civilDocumentMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	// Rejection of an invoiceable milestone returns to the contractor's document task just as
    	// it does for a plain milestone.
    	Assert.assertNotNull(result.poolTask);
    	
    	// Check attached documents have no longer the LOCKED aspect
    	for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS)) {
    		Assert.assertFalse(_nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
    	}

		// as contractor; send for approval again
		result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				null, 
				CivilMilestoneStatus.FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveMilestoneTask");
    	Assert.assertNull(result.companyTask);
    	Assert.assertNull(result.contractorTask);
    	Assert.assertNotNull(result.poolTask);
    	
		// as company rep; approve
		result = transition(
				companyRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.APPROVED.getValue(), 
				CivilMilestoneStatus.APPROVED.getValue(), 
				null, 
				null, 
				contractorRepUser,
				"lysewf:civilSubmitInvoiceTask");
		// For an invoiceable item, approval does not end the process but must pool an invoice
		// submit task to the contractor.
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);
		
		// check that attachment was added as association
		dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	Assert.assertNotNull(dlAttachments);
    	// Same count as at approval of a plain milestone, since no new files have been added yet.
    	Assert.assertEquals(4, dlAttachments.size());
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
    	Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
		
		// invoice as contractor
    	// create a dummy attachment to be added to the datalist file (instead of document attachment)
        addedAssociations = new HashMap<QName, List<NodeRef>>();
        // The invoice document goes through its own task association, separate from milestone
        // documents and general attachments.
        addedAssociations.put(LyseWorkflowModel.ASSOC_INVOICE_DOCUMENTS, Collections.singletonList(
        		createDocument(
        				_siteService.getContainer(site.getShortName(), "documentLibrary"),
        				"Test.doc")));
        // These two values are set only on the task; the asserts after submission look for them on
        // the item.
        String invoiceContractorRef = "REF-123";
        Date invoiceDate = new Date();
        
        // Starts from the submit task's current properties, so the values already on the task are
        // kept alongside the new ones.
        taskProperties = result.poolTask.getProperties();
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF, invoiceContractorRef);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_DATE, invoiceDate);

		// create another attachment
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// The contractor, to whom the submit task is pooled, stores the invoice fields, the
		// invoice document and the new attachment on it.
		_authenticationComponent.setCurrentUser(contractorRepUser);
    	workflowService.updateTask(result.poolTask.getId(), taskProperties, addedAssociations, null);
    	// Submitting the invoice must set INVOICE_FOR_APPROVAL and pool the invoice approval task
    	// to the company rep.
    	result = transition(
				contractorRepUser, 
				companyRepUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				null, 
				CivilMilestoneStatus.INVOICE_FOR_APPROVAL.getValue(), 
				null, 
				null, 
				companyRepUser,
				"lysewf:civilApproveInvoiceTask");
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);

		// check that contractor ref and invoice date was added as milestone props
		Assert.assertTrue("Data list item did not have MILESTONE aspect", _nodeService.hasAspect(milestoneNodeRef, LyseModel.ASPECT_CIVIL_MILESTONE));
		Assert.assertEquals(invoiceContractorRef, _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF));
		// The Date is compared by exact millisecond value, so the stored date must keep full
		// precision.
		Assert.assertEquals(invoiceDate, _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_DATE));
		
		// verify invoice values were passed on to the task
		taskProperties = result.poolTask.getProperties();
		// Invoice figures written on the item at creation must reappear on the approval task; the
		// expected values are boxed to Double to match the stored type in assertEquals.
		Assert.assertEquals(Double.valueOf(invoiceAmountEUR), taskProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
		Assert.assertEquals(Double.valueOf(invoiceAmountNOK), taskProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
		Assert.assertEquals(Double.valueOf(invoicePercentage), taskProperties.get(LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
		Assert.assertEquals(invoicePO, taskProperties.get(LyseDatalistModel.PROP_INVOICE_PO));
		
		dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	Assert.assertNotNull(dlAttachments);
    	Assert.assertEquals(6, dlAttachments.size()); // added another attachment and the invoice document
    	Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		
		// reject as project controller
		result = transition(
				projectControllerUser, 
				projectControllerUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.REJECTED.getValue(), 
				CivilMilestoneStatus.INVOICE_REJECTED.getValue(), 
				null, 
				null, 
				contractorRepUser,
				"lysewf:civilSubmitInvoiceTask");
		// The project controller rejects using the milestone outcome value, which must set
		// INVOICE_REJECTED and return the submit task to the contractor.
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);
		
		// as contractor; send for approval again
		result = transition(
				contractorRepUser, 
				projectControllerUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				null, 
				CivilMilestoneStatus.INVOICE_FOR_APPROVAL.getValue(), 
				null, 
				null, 
				projectControllerUser,
				"lysewf:civilApproveInvoiceTask");
		// On resubmission the approval task must be pooled to the project controller.
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNotNull(result.poolTask);
		
		// change invoice amount, percentage and invoice PO
		taskProperties = result.poolTask.getProperties();
        // Pre-increment changes the fields before their values are put, so NOK 800 becomes 801,
        // EUR 100 becomes 101 and 50 percent becomes 51; the PO assignment also stores the new
        // text, and the later asserts then compare against these new values.
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, ++invoiceAmountNOK);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, ++invoiceAmountEUR);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_PERCENTAGE, ++invoicePercentage);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_PO, invoicePO = "New value");

		// create another attachment
		attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// update task
		_authenticationComponent.setCurrentUser(projectControllerUser);
    	// Updating as the controller stores the changed figures and the new attachment, and the
    	// returned task replaces the one in the result for the next transition.
    	result.poolTask = workflowService.updateTask(result.poolTask.getId(), taskProperties, null, null);

		// Approval by the controller must set INVOICE_APPROVED, with no task expected afterwards.
		result = transition(
				projectControllerUser, 
				projectControllerUser, 
				contractorRepUser, 
				milestoneNodeRef,
				LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
				result.poolTask.getId(), 
				LyseWorkflowModel.CivilApproveMilestoneOutcome.APPROVED.getValue(), 
				CivilMilestoneStatus.INVOICE_APPROVED.getValue(), 
				null, 
				null, 
				null,
				null);

		// ensure new values were copied to milestone
		Assert.assertEquals(Double.valueOf(invoiceAmountEUR), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
		// The approved figures must be copied from the task back onto the item, replacing those
		// written when it was created.
		Assert.assertEquals(Double.valueOf(invoiceAmountNOK), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
		Assert.assertEquals(Double.valueOf(invoicePercentage), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
		Assert.assertEquals(invoicePO, _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_PO));

		// get attachments from the datalist file
		dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	Assert.assertNotNull(dlAttachments);
    	// Six before the invoice approval plus the file the controller attached.
    	Assert.assertEquals(7, dlAttachments.size());
    	Assert.assertTrue("Not all nodes are locked", isLocked(dlAttachments));
		
		// assert that workflow has ended
		Assert.assertNull(result.companyTask);
		Assert.assertNull(result.contractorTask);
		Assert.assertNull(result.poolTask);
		// For an invoiceable item the process ends only after invoice approval, not after
		// milestone approval.
		assertProcessEnded(workflowId);
	}

	/**
	 * Starts a workflow on a new item, reads the workflow id from the start response, then deletes
	 * the item while that workflow is still running; the test passes when none of these steps
	 * throws.
	 */
	@Test
	public void testDeleteDatalistItem() throws JSONException {
		
		_authenticationComponent.setCurrentUser(companyRepUser);
		
		NodeRef actionItemNodeRef = createDatalistItem(false);
		// The start call also returns a map, whose workflows entry lists the started workflows.
		Map<String, Object> jsonResult = startWorkflow(actionItemNodeRef);
		
		Assert.assertNotNull(jsonResult);
		Assert.assertNotNull(jsonResult.get("workflows"));
		// The entry is read through its string form and parsed again, so it must serialize as a
		// JSON array.
		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		// Starting on a single item must report exactly one workflow.
		Assert.assertEquals(1, jsonWorkflows.length());
		
		JSONObject jsonWorkflow = (JSONObject)jsonWorkflows.get(0);
		Assert.assertNotNull(jsonWorkflow);
		// getString throws JSONException when the key is absent, which is why the test declares
		// that exception.
		String workflowId = jsonWorkflow.getString("workflowId");
		Assert.assertNotNull("Workflow ID is empty", workflowId);
		
		// Deletes the item while its workflow is still running; the test asserts nothing further.
		deleteNode(actionItemNodeRef);
	}
	
}
