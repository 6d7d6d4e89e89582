/*
 * Drives the milestone approval process end to end against a running repository, checking how a
 * milestone datalist item's status, locks, attachments and permissions change as tasks move
 * between contractor, company and project controller users. Before each test, setup builds a fresh
 * private project site and timestamped users placed in its role groups. Each test then logs in as
 * a user, creates a milestone item through createDatalistItem, starts the process, and steps it
 * with the inherited transition helper, asserting after every step who holds the next task. The
 * site, user names and invoice values are instance fields shared by setup, the item builder and
 * the tests, so setup must run first; JUnit 4 creates a new instance for each test method, so
 * invoice values one test changes start afresh in the next.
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
import no.quanolia.alfresco.repo.model.LyseDatalistModel.MilestoneStatus;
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
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Integration test for the milestone and invoice approval workflow.
 */
@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class MilestonesInvoicesWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    // Constants
    private static final String WORKFLOW_NAME = "activiti$milestoneApprovalProcess";
    /**
     * Only setup writes to this logger, marking where fixture building begins for each test.
     */
    private static final Logger logger = Logger.getLogger(MilestonesInvoicesWorkflowIntegrationTest.class);

    // Workflow participants
    private SiteInfo site;
    
    /**
     * Login names of the three process roles; setup appends a millisecond timestamp to each, so
     * every setup call produces new names and new users.
     */
    private String contractorRepUser;
    private String companyRepUser;
    private String projectControllerUser;
    
    /**
     * Person nodes returned by createUser; setup asserts they exist, while the tests themselves
     * act through the login names.
     */
    private NodeRef contractorRepUserNodeRef;
    private NodeRef companyRepUserNodeRef;
    private NodeRef projectControllerUserNodeRef;
    
    /**
     * A user who takes no part in the process; setup puts it into the site's company observer
     * group, and both plain milestone tests finally check that it can read the approved item and
     * its last attachment.
     */
    private String observerUser;
    private NodeRef observerUserNodeRef;
    
    /**
     * Invoice values written onto an invoiceable item at creation and later compared with task and
     * item properties; testCreateInvoiceableMilestone increments the numbers and replaces the PO
     * during invoice approval, so its final assertions compare against the changed values, for
     * example NOK 800 becomes 801.
     */
    private double	invoicePercentage	= 50;
    private double	invoiceAmountEUR	= 100;
    private double	invoiceAmountNOK	= 800;
    private String	invoicePO			= "PO-123456";

    /**
     * Runs before each test as the admin user, so site creation and group membership changes are
     * permitted, and ends by clearing the security context so each test must choose its acting
     * user explicitly.
     */
    @Before
    public void setup() {
    	logger.info("Enter setup");
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        deleteWorkflows(WORKFLOW_NAME);
        
        // Setup site
        site = createSite("contractor-project", "MilestoneTest" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
        // The site name carries a timestamp, so each test gets its own site and its own dataLists
        // container; the site is private, so the observer's read access checked at the end of the
        // milestone tests rests on the group membership added below.
        Assert.assertNotNull(site);
        
        // Create contractor user
        contractorRepUser	= "contractor"	+ System.currentTimeMillis();
        // Names built in the same millisecond would share the suffix, but their differing prefixes
        // still keep the four users apart.
        contractorRepUserNodeRef = createUser(contractorRepUser);
        Assert.assertNotNull(contractorRepUserNodeRef);
        
        // Create company user
        companyRepUser		= "company" 	+ System.currentTimeMillis();
        companyRepUserNodeRef = createUser(companyRepUser);
        Assert.assertNotNull(companyRepUserNodeRef);
        
        // Create project controller user
        projectControllerUser	= "controller"	+ System.currentTimeMillis();
        projectControllerUserNodeRef = createUser(projectControllerUser);
        Assert.assertNotNull(projectControllerUserNodeRef);
        
        // Create observer user
        observerUser		= "observer" 	+ System.currentTimeMillis();
        observerUserNodeRef = createUser(observerUser);
        
        // Add observer to site company obs group
        String siteCompanyObsGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyObs");
        // getSiteRoleGroup maps the site and a role name to that role's group; users reach their
        // tasks in these tests through getPooledTasks, which is why every participant is placed in
        // a role group instead of being assigned tasks by name.
        _authorityService.addAuthority(siteCompanyObsGroupShortName, observerUser);
        
        // Add contractor rep to site rep group
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
        Assert.assertNotNull(siteContractorRepGroupShortName);
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorRepUser);
        
        // Add project controller to site controller group
        String siteControllerGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteProjectController");
        Assert.assertNotNull(siteControllerGroupShortName);
        _authorityService.addAuthority(siteControllerGroupShortName, projectControllerUser);
        
        // Add company rep to site rep group
        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
        Assert.assertNotNull(siteCompanyRepGroupShortName);
        _authorityService.addAuthority(siteCompanyRepGroupShortName, companyRepUser);
        // Ends the admin session started above; every test sets its acting user before touching
        // the repository.
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Looks up the site's milestone list by its display name and delegates to the two-argument
     * builder; a missing dataLists container fails the test at once instead of surfacing later as
     * a null reference. The same list name reappears as the folder name asserted for filed
     * attachments.
     */
    private NodeRef createDatalistItem(boolean invoiceable) {
        if (!_siteService.hasContainer(site.getShortName(), "dataLists"))
        {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        Assert.assertNotNull(datalistContainer);

        // Get milestone list
        NodeRef milestoneDatalist = projectService.getDataListByName(datalistContainer, "Milestones and invoicing");
        Assert.assertNotNull(milestoneDatalist);

        // The one-argument form always targets the list named "Milestones and invoicing"; any
        // other list needs the two-argument builder.
        return createDatalistItem(milestoneDatalist, invoiceable);
    }

    /**
     * Creates one milestone item directly under the given list in a new read-write transaction, so
     * the item is committed before the caller starts a process on it; invoiceable items also
     * receive the four invoice fields from this instance's fields.
     */
    private NodeRef createDatalistItem(final NodeRef datalistNodeRef, final boolean invoiceable) {
        Assert.assertNotNull(datalistNodeRef);
        // Create new datalist item
        final PropertyMap properties = new PropertyMap();
        
        // The properties map lives outside the callback because the anonymous class can only
        // capture final locals; if the helper retries, the callback runs again and overwrites the
        // same keys. The trailing arguments ask for a transaction that is not read-only (false)
        // and always starts new (true).
        NodeRef dlItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
		        // Due date, workflow due date and forecast date share one instant 30 days ahead:
		        // an item created at noon gets all three set to noon 30 calendar days later, with
		        // Calendar handling month and year rollover; the milestone date itself is the
		        // current time.
		        Calendar cal = Calendar.getInstance();
		        cal.add(Calendar.DATE, 30);
		        properties.put(WorkflowModel.PROP_DUE_DATE, cal.getTime());
		        properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, cal.getTime());
		        properties.put(LyseDatalistModel.PROP_MILESTONE_DATE, new Date());
		        properties.put(LyseDatalistModel.PROP_MILESTONE_HEADING, "Milestone heading " + System.currentTimeMillis());
		        properties.put(LyseDatalistModel.PROP_MILESTONE_INVOICEABLE, invoiceable);
		        // Every item gets the same milestone ID "M01", so the tests tell items apart by
		        // node reference and by the generated datalist item ID.
		        properties.put(LyseDatalistModel.PROP_MILESTONE_ID, "M01");
		        properties.put(LyseDatalistModel.PROP_MILESTONE_FORECAST_DATE, cal.getTime());
		        
		        // Non-invoiceable items carry no invoice fields; with the defaults an invoiceable
		        // item starts at 50 percent, 100 EUR, 800 NOK and PO "PO-123456".
		        if (invoiceable) {
		        	properties.put(LyseDatalistModel.PROP_INVOICE_PERCENTAGE, 	MilestonesInvoicesWorkflowIntegrationTest.this.invoicePercentage);
		        	properties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, 	MilestonesInvoicesWorkflowIntegrationTest.this.invoiceAmountEUR);
		        	properties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, 	MilestonesInvoicesWorkflowIntegrationTest.this.invoiceAmountNOK);
		        	properties.put(LyseDatalistModel.PROP_INVOICE_PO, 			MilestonesInvoicesWorkflowIntegrationTest.this.invoicePO);
		        }
		        // The child association name is a fresh GUID so repeated items in one list never
		        // share a name; no status is set here, yet the tests find DRAFT on a newly created
		        // item.
		        NodeRef dlItem = MilestonesInvoicesWorkflowIntegrationTest.this._nodeService.createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS, 
		        		QName.createQName(GUID.generate()), 
		        		LyseDatalistModel.TYPE_MILESTONE_ITEM,
		                properties).getChildRef();
		        return dlItem;
            }
        }, false, true);
        // doInTransaction hands back whatever the callback returned, so this assertion covers the
        // child reference from createNode.
        Assert.assertNotNull(dlItem);
        return dlItem;
    }
    
    /**
     * Walks a non-invoiceable milestone through submit, reject, resubmit and approve, with the
     * company rep creating the item and starting the process; after approval the process must have
     * ended, the workflow ID must be gone from the item and the observer must be able to read it.
     */
    @Test
    public void testCreateMilestone() {
        Assert.assertNotNull(companyRepUser);
        // The company rep stays current user for creating the item, linking the pre-start document
        // and starting the process.
        _authenticationComponent.setCurrentUser(companyRepUser);
        // Create datalist milestone item
        NodeRef milestoneNodeRef = createDatalistItem(false);
        Assert.assertNotNull(milestoneNodeRef);
        // Attach documents to milestone before starting WF.
        // Create document
        NodeRef dlAttachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        Assert.assertNotNull(dlAttachment);
        // Create permanent association
        _nodeService.createAssociation(milestoneNodeRef, dlAttachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Check status
        assertEquals(MilestoneStatus.DRAFT.getValue(), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS));
        // Start the workflow through the service
        startWorkflow(milestoneNodeRef);
        // Check that documents are locked
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        // Only the document linked before the start is attached so far, and starting the process
        // must already have locked it.
        assertEquals(1, dlAttachments.size());
        
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        
        // Check that WorkflowID was created
        String workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // Starting the process stores the instance ID on the item; the same ID is used at the end
        // to check that the process ended and that the property was cleared.
        assertNotNull(workflowId);
        assertNotNull(workflowService.getWorkflowById(workflowId));        
        // Login as contractor rep
        _authenticationComponent.setCurrentUser(contractorRepUser);
        // Get tasks
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
        // The first step is pooled to the contractor rep rather than assigned by name, and there
        // must be exactly one such task, of type documentMilestoneTask.
        assertEquals(1, tasks.size());
        WorkflowTask task = tasks.get(0);
        // Check the task type
        assertEquals("lysewf:documentMilestoneTask", task.getName());
        // Add a milestone document
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        // Milestone documents reach the task as an added association; the loops after later steps
        // check that this document is locked on submission and unlocked again after a rejection.
        addedAssociations.put(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS, Collections.singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));
        // Attach file to the task
        Map<QName, Serializable> taskProperties = task.getProperties();
        // attachFile creates a document in the library and receives taskProperties, so the
        // attachment travels with the updateTask call below; its return value is the node later
        // expected among the item's attachments.
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // updateTask only saves properties and associations; transition then completes the task.
        // In each transition call the first argument is the user completing the task, the seventh
        // the outcome (null when the task simply moves on), the eighth the milestone status
        // expected afterwards, and the last two the user and task type expected next, both null
        // when the step should end the process.
        workflowService.updateTask(task.getId(), taskProperties, addedAssociations, null);
        // Complete the task
        TransitionResult result = transition(
        		contractorRepUser, 
        		companyRepUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		task.getId(), 
        		null, 
        		MilestoneStatus.FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		companyRepUser,
        		"lysewf:approveMilestoneTask");
        // Once submitted, the approval task is pooled for the company side, so only the pool slot
        // of the result is filled.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // Check that documents are now locked
        for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS)) {
            assertTrue("Does not have LOCKED aspect", _nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
        }
        // Check permanent associations
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Starting from the single pre-start document the item now has three attachments,
        // including the file attached on the task, so task attachments become permanent item
        // associations when the task completes.
        assertEquals(3, dlAttachments.size()); // It now has 3!
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        
        // Check that files were copied
        Serializable datalistId = _nodeService.getProperty(milestoneNodeRef, DatalistIDService.PROP_DATALISTITEM_ID); 
        Assert.assertNotNull(datalistId);
        // The task attachment ends up in a folder named after the item's generated datalist ID,
        // and that folder's parent is named like the milestone list.
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(),_nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Milestones and invoicing",_nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
        
        // Reject milestone at company
        task = result.poolTask;
        // The rejecting step reuses the pooled approval task from the previous result and adds one
        // more attachment before completing it.
        taskProperties = task.getProperties();
        // Add new document as well
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // Become company rep
        _authenticationComponent.setCurrentUser(companyRepUser);
        // Saved as the company rep, who now acts on the approval task.
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);
        // Complete task with OUTCOME = REJECTED
        result = transition(
        		companyRepUser, 
        		companyRepUser,
        		contractorRepUser,
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.REJECTED.getValue(), 
        		MilestoneStatus.NOT_APPROVED.getValue(), 
        		null,
        		null,
        		contractorRepUser,
        		"lysewf:documentMilestoneTask");
        // A rejection sets status NOT_APPROVED and puts a new documentMilestoneTask back into the
        // contractor's pool.
        Assert.assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        // Check that documents are now unlocked
        for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS)) {
            // After rejection the lock aspect must be gone from the milestone documents added on
            // the first task.
            assertFalse(_nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
        }

        // Submit once more, this time for approval
        result = transition(
        		contractorRepUser, 
        		companyRepUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		null, 
        		MilestoneStatus.FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		companyRepUser,
        		"lysewf:approveMilestoneTask");
        // Resubmission repeats the first submit step, starting from the pooled task returned by
        // the rejection.
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        
        // Approve milestone at company
        result = transition(
        		companyRepUser, 
        		companyRepUser,
        		contractorRepUser,
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.APPROVED.getValue(), 
        		MilestoneStatus.APPROVED.getValue(), 
        		null,
        		null,
        		null,
        		null);
        // Check that attachment document is locked
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        // Four attachments now, the three from the first submission plus the one added while
        // rejecting, and approval must leave every one of them locked.
        assertEquals(4, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        // Ensure that all nodes are locked
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));

        // For a non-invoiceable milestone, approval is the last step: no task remains in any slot
        // and the process instance has ended.
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNull(result.poolTask);
        assertProcessEnded(workflowId);

        // Check that workflowID property is removed from datalist when process ends
        workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // Ending the process clears the workflow ID from the item.
        assertNull(workflowId);
        // Check permissions
        _authenticationComponent.setCurrentUser(observerUser);
        // The observer held no task, so read access to the item and the last attachment comes only
        // from the company observer group.
        assertEquals(AccessStatus.ALLOWED,  _permissionService.hasPermission(milestoneNodeRef, "Read"));
        assertEquals(AccessStatus.ALLOWED,  _permissionService.hasPermission(attachment, "Read"));
        // Leaves the company rep as current user when the test finishes.
        _authenticationComponent.setCurrentUser(companyRepUser);
    }

    /**
     * Company rep creates the milestone, contractor rep starts the workflow
     * and the workflow is completed.
     */
    @Test
    public void testCreateMilestoneStartWfAsContractor() {
        Assert.assertNotNull(companyRepUser);
        _authenticationComponent.setCurrentUser(companyRepUser);
        // Create datalist milestone item
        NodeRef milestoneNodeRef = createDatalistItem(false);
        Assert.assertNotNull(milestoneNodeRef);
        // Attach documents to milestone before starting WF.
        // Create document
        NodeRef dlAttachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        Assert.assertNotNull(dlAttachment);
        // Create permanent association
        _nodeService.createAssociation(milestoneNodeRef, dlAttachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Check status
        assertEquals(MilestoneStatus.DRAFT.getValue(), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS));
        // Start the workflow through the service as contractor rep
        _authenticationComponent.setCurrentUser(contractorRepUser);
        // This start is the only step that differs from testCreateMilestone: the contractor rep
        // starts the process on an item the company rep created, and every later step and count
        // must come out the same.
        startWorkflow(milestoneNodeRef);
        // Check that documents are locked
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        assertEquals(1, dlAttachments.size());
        
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        
        // Check that WorkflowID was created
        String workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertNotNull(workflowId);
        assertNotNull(workflowService.getWorkflowById(workflowId));        
        // Login as contractor rep
        _authenticationComponent.setCurrentUser(contractorRepUser);
        // Get tasks
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
        // Even when the contractor starts the process, the first task is still pooled rather than
        // assigned to the starter.
        assertEquals(1, tasks.size());
        WorkflowTask task = tasks.get(0);
        // Check the task type
        assertEquals("lysewf:documentMilestoneTask", task.getName());
        // Add a milestone document
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS, Collections.singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));
        // Attach file to the task
        Map<QName, Serializable> taskProperties = task.getProperties();
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(task.getId(), taskProperties, addedAssociations, null);
        // Complete the task
        TransitionResult result = transition(
        		contractorRepUser, 
        		companyRepUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		task.getId(), 
        		null, 
        		MilestoneStatus.FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		companyRepUser,
        		"lysewf:approveMilestoneTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // Check that documents are now locked
        for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS)) {
            assertTrue("Does not have LOCKED aspect", _nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
        }
        // Check permanent associations
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // The same three attachments as in testCreateMilestone, so the starter's identity does not
        // change how task attachments are kept.
        assertEquals(3, dlAttachments.size()); // It now has 3!
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        
        // Check that files were copied
        Serializable datalistId = _nodeService.getProperty(milestoneNodeRef, DatalistIDService.PROP_DATALISTITEM_ID); 
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(),_nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Milestones and invoicing",_nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
        
        // Reject milestone at company
        task = result.poolTask;
        taskProperties = task.getProperties();
        // Add new document as well
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // Become company rep
        _authenticationComponent.setCurrentUser(companyRepUser);
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);
        // Complete task with OUTCOME = REJECTED
        result = transition(
        		companyRepUser, 
        		companyRepUser,
        		contractorRepUser,
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.REJECTED.getValue(), 
        		MilestoneStatus.NOT_APPROVED.getValue(), 
        		null,
        		null,
        		contractorRepUser,
        		"lysewf:documentMilestoneTask");
        Assert.assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        // Check that documents are now unlocked
        for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS)) {
            assertFalse(_nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
        }

        // Submit once more, this time for approval
        result = transition(
        		contractorRepUser, 
        		companyRepUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		null, 
        		MilestoneStatus.FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		companyRepUser,
        		"lysewf:approveMilestoneTask");
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        
        // Approve milestone at company
        result = transition(
        		companyRepUser, 
        		companyRepUser,
        		contractorRepUser,
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.APPROVED.getValue(), 
        		MilestoneStatus.APPROVED.getValue(), 
        		null,
        		null,
        		null,
        		null);
        // Check that attachment document is locked
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        // Four attachments after approval, matching the company-started run.
        assertEquals(4, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        // Ensure that all nodes are locked
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));

        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNull(result.poolTask);
        assertProcessEnded(workflowId);

        // Check that workflowID property is removed from datalist when process ends
        workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // The workflow ID is cleared here as well, although the contractor started the process.
        assertNull(workflowId);
        // Check permissions
        _authenticationComponent.setCurrentUser(observerUser);
        assertEquals(AccessStatus.ALLOWED,  _permissionService.hasPermission(milestoneNodeRef, "Read"));
        assertEquals(AccessStatus.ALLOWED,  _permissionService.hasPermission(attachment, "Read"));
        _authenticationComponent.setCurrentUser(companyRepUser);
    }

    /**
     * Runs an invoiceable milestone through the same milestone cycle, after which approval opens
     * an invoice stage: the contractor submits invoice data and documents to the project
     * controller, who rejects once, then edits the amounts and approves; the approved task values
     * must end up on the item and the process must end.
     */
    @Test
    public void testCreateInvoiceableMilestone() {
        Assert.assertNotNull(companyRepUser);
        _authenticationComponent.setCurrentUser(companyRepUser);
        // Create datalist milestone item
        NodeRef milestoneNodeRef = createDatalistItem(true);
        Assert.assertNotNull(milestoneNodeRef);
        // Attach documents to milestone before starting WF.
        // Create document
        NodeRef dlAttachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        Assert.assertNotNull(dlAttachment);
        // Create permanent association
        _nodeService.createAssociation(milestoneNodeRef, dlAttachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Check status
        assertEquals(MilestoneStatus.DRAFT.getValue(), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS));
        // Start the workflow through the service
        startWorkflow(milestoneNodeRef);
        // Check that documents are locked
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        assertEquals(1, dlAttachments.size());
        
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        
        // Check that WorkflowID was created
        String workflowId = (String)_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertNotNull(workflowId);
        assertNotNull(workflowService.getWorkflowById(workflowId));        
        // Login as contractor rep
        _authenticationComponent.setCurrentUser(contractorRepUser);
        // Get tasks
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
        // An invoiceable item starts with the same single pooled documentMilestoneTask as a plain
        // one.
        assertEquals(1, tasks.size());
        WorkflowTask task = tasks.get(0);
        // Check the task type
        assertEquals("lysewf:documentMilestoneTask", task.getName());
        // Add a milestone document
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS, Collections.singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));
        // Attach file to the task
        Map<QName, Serializable> taskProperties = task.getProperties();
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(task.getId(), taskProperties, addedAssociations, null);
        // Complete the task
        TransitionResult result = transition(
        		contractorRepUser, 
        		companyRepUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		task.getId(), 
        		null, 
        		MilestoneStatus.FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		companyRepUser,
        		"lysewf:approveMilestoneTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // Check that documents are now locked
        for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS)) {
            assertTrue("Does not have LOCKED aspect", _nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
        }
        // Check permanent associations
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Up to milestone approval the attachment counts match the non-invoiceable tests: three
        // after submission and four after the rejected round.
        assertEquals(3, dlAttachments.size()); // It now has 3!
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        
        // Check that files were copied
        Serializable datalistId = _nodeService.getProperty(milestoneNodeRef, DatalistIDService.PROP_DATALISTITEM_ID); 
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(),_nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Milestones and invoicing",_nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
        
        // Reject milestone at company
        task = result.poolTask;
        taskProperties = task.getProperties();
        // Add new document as well
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // Become company rep
        _authenticationComponent.setCurrentUser(companyRepUser);
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);
        // Complete task with OUTCOME = REJECTED
        result = transition(
        		companyRepUser, 
        		companyRepUser,
        		contractorRepUser,
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.REJECTED.getValue(), 
        		MilestoneStatus.NOT_APPROVED.getValue(), 
        		null,
        		null,
        		contractorRepUser,
        		"lysewf:documentMilestoneTask");
        Assert.assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        // Check that documents are now unlocked
        for (NodeRef milestoneDoc : addedAssociations.get(LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS)) {
            assertFalse(_nodeService.hasAspect(milestoneDoc, LyseModel.ASPECT_LOCKED));
        }

        // Submit once more, this time for approval
        result = transition(
        		contractorRepUser, 
        		companyRepUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		null, 
        		MilestoneStatus.FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		companyRepUser,
        		"lysewf:approveMilestoneTask");
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        
        // Approve milestone at company
        result = transition(
        		companyRepUser, 
        		companyRepUser,
        		contractorRepUser,
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.APPROVED.getValue(), 
        		MilestoneStatus.APPROVED.getValue(), 
        		null,
        		null,
        		contractorRepUser,
        		"lysewf:submitInvoiceTask");
        // Check that the invoice task is pooled
        assertNull(result.companyTask);
        // Approving an invoiceable milestone does not end the process; a submitInvoiceTask goes
        // into the contractor's pool instead.
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);

        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        // The same four attachments as a plain approval at this point, all locked.
        assertEquals(4, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        // Ensure that all nodes are locked
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));

        // Attach invoice documents, enter contractor ref and date
        addedAssociations = new HashMap<QName, List<NodeRef>>();
        // Invoice documents travel on their own task association, separate from the milestone
        // documents used earlier.
        addedAssociations.put(LyseWorkflowModel.ASSOC_INVOICE_DOCUMENTS, Collections.singletonList(createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));
        String invoiceContractorRef = "REF-123";
        Date invoiceDate = new Date();
        // Contractor reference and invoice date are set as task properties; the assertions after
        // submission find them on the item.
        taskProperties = result.poolTask.getProperties();
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF, invoiceContractorRef);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_DATE, invoiceDate);
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // The contractor rep acts on the invoice task, so the update is saved as that user.
        _authenticationComponent.setCurrentUser(contractorRepUser);
        workflowService.updateTask(result.poolTask.getId(), taskProperties, addedAssociations, null);

        // Submit invoice for approval
        result = transition(
        		contractorRepUser, 
        		projectControllerUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		null, 
        		MilestoneStatus.INVOICE_FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		projectControllerUser,
        		"lysewf:approveInvoiceTask");
        // Submission moves the invoice to the project controller's pool as an approveInvoiceTask
        // with status INVOICE_FOR_APPROVAL.
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);

        // Check milestone aspect and invoice properties
        assertTrue("Data list item did not have MILESTONE aspect", _nodeService.hasAspect(milestoneNodeRef, LyseDatalistModel.ASPECT_MILESTONE));
        // Submitting the invoice adds the milestone aspect to the item and copies the contractor
        // reference and invoice date from the task onto it.
        assertEquals("REF-123", _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF));
        assertEquals(invoiceDate, _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_DATE));
        // The new approval task starts with the percentage, amounts and PO that createDatalistItem
        // stored on the item, so item values are carried into the task.
        taskProperties = result.poolTask.getProperties();
        assertEquals(Double.valueOf(invoiceAmountEUR), 	taskProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
        assertEquals(Double.valueOf(invoiceAmountNOK), 	taskProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
        assertEquals(Double.valueOf(invoicePercentage), taskProperties.get(LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
        assertEquals(invoicePO, 						taskProperties.get(LyseDatalistModel.PROP_INVOICE_PO));
        // Check invoice associations
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        // Six attachments: the four after milestone approval, plus the invoice document and the
        // file attached on the invoice task.
        assertEquals(6, dlAttachments.size()); // It now has 6 ?!
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Reject invoice
        result = transition(
        		projectControllerUser, 
        		projectControllerUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.REJECTED.getValue(), 
        		MilestoneStatus.INVOICE_REJECTED.getValue(), 
        		null,
        		null,
        		contractorRepUser,
        		"lysewf:submitInvoiceTask");
        // Check that the invoice task is pooled again
        assertNull(result.companyTask);
        // An invoice rejection uses the same REJECTED outcome value as milestone approval, sets
        // INVOICE_REJECTED and puts a new submitInvoiceTask into the contractor's pool.
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);

        // Submit for approval
        result = transition(
        		contractorRepUser, 
        		projectControllerUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		null, 
        		MilestoneStatus.INVOICE_FOR_APPROVAL.getValue(), 
        		null,
        		null,
        		projectControllerUser,
        		"lysewf:approveInvoiceTask");
        // Resubmission returns the invoice to the controller's pool as another approveInvoiceTask.
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNotNull(result.poolTask);
        
        // Change invoice data
        taskProperties = result.poolTask.getProperties();
        // Pre-increment updates each field before its value goes into the map, so later assertions
        // see the new numbers: 800 NOK becomes 801, 100 EUR becomes 101 and 50 percent becomes 51;
        // the PO assignment likewise replaces the field with "New value".
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, ++invoiceAmountNOK);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, ++invoiceAmountEUR);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_PERCENTAGE, ++invoicePercentage);
        taskProperties.put(LyseDatalistModel.PROP_INVOICE_PO, 		invoicePO="New value");
        // One more file is attached together with the edited values.
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        _authenticationComponent.setCurrentUser(projectControllerUser);
        // The task returned by updateTask replaces the pool task in the result, so the approval
        // below completes the saved task by its ID.
        result.poolTask = workflowService.updateTask(result.poolTask.getId(), taskProperties, null, null);

        // Approve invoice
        result = transition(
        		projectControllerUser, 
        		projectControllerUser,
        		contractorRepUser, 
        		milestoneNodeRef,
        		LyseDatalistModel.PROP_MILESTONE_STATUS, 
        		result.poolTask.getId(), 
        		LyseWorkflowModel.ApproveMilestoneOutcome.APPROVED.getValue(), 
        		MilestoneStatus.INVOICE_APPROVED.getValue(), 
        		null,
        		null,
        		null,
        		null);
        // Check values changed as a result of invoice approval
        assertEquals(Double.valueOf(invoiceAmountEUR), 	_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
        // Invoice approval writes the edited task values back to the item, replacing the values it
        // was created with.
        assertEquals(Double.valueOf(invoiceAmountNOK), 	_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
        assertEquals(Double.valueOf(invoicePercentage), _nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
        assertEquals(invoicePO, 						_nodeService.getProperty(milestoneNodeRef, LyseDatalistModel.PROP_INVOICE_PO));
        // Check that attachment document is locked
        dlAttachments = lyseNodeUtils.getTargetNodes(milestoneNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertNotNull(dlAttachments);
        // Seven attachments: the six after invoice submission plus the file attached while
        // editing.
        assertEquals(7, dlAttachments.size()); // It now has 7 ?!
        // Ensure that all nodes are locked, including invoice documents
        assertTrue("Not all nodes are locked", isLocked(dlAttachments));
        // As with a plain milestone, final approval leaves no task in any slot and ends the
        // process.
        assertNull(result.companyTask);
        assertNull(result.contractorTask);
        assertNull(result.poolTask);
        assertProcessEnded(workflowId);
    }
    
    /**
     * Checks that an item with a running process cannot be deleted, and that it can be once the
     * process is cancelled.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
       _authenticationComponent.setCurrentUser(companyRepUser);
       NodeRef actionItemNodeRef = createDatalistItem(false);       
       // startWorkflow returns a map whose "workflows" entry, turned into a string, parses as a
       // JSON array of started instances; exactly one is expected.
       Map<String, Object> jsonResult = startWorkflow(actionItemNodeRef);
       
       Assert.assertNotNull(jsonResult);
       Assert.assertNotNull(jsonResult.get("workflows"));
       JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
       assertEquals(1, jsonWorkflows.length());
       
       JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
       Assert.assertNotNull(jsonWorkflow);
       
       // getString throws JSONException when the key is absent, which is why the method declares
       // it.
       String workflowId = jsonWorkflow.getString("workflowId");
       Assert.assertNotNull("Workflow ID is empty", workflowId);
       
       // Try deleting datalist item while a workflow is ongoing
       try{
    	   // Deletion must be refused with an AlfrescoRuntimeException; if none is thrown,
    	   // Assert.fail raises an AssertionError, which the catch below does not intercept
    	   // because it is an Error, so the test fails.
    	   _nodeService.deleteNode(actionItemNodeRef);
    	   Assert.fail("Datalist item was deleted while its workflow was still running");

       }catch (AlfrescoRuntimeException e) {
       	// Only a fragment of the message is matched, so any text around it may change without
       	// breaking the test.
       	Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
       }
       
       // End the running workflow so the item can be deleted
       workflowService.cancelWorkflow(workflowId);
       
       // Delete datalist item
       deleteNode(actionItemNodeRef);
       
       // Assert that the data list item is deleted
       Assert.assertFalse(_nodeService.exists(actionItemNodeRef));
    }
}
