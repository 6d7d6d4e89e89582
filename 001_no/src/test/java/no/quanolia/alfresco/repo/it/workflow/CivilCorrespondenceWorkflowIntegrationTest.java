/*
 * Runs an end-to-end check of the civil correspondence workflow against a live Alfresco
 * repository. Before the first test it creates a private project site and two users, each added to
 * one site role group, SiteContractorRep or SiteCompanyRep. Setup results live in static fields so
 * that every test method can reuse them. createDatalistItem adds a draft item to the site's
 * Correspondence data list and links it to responsible groups. testCorrespondence starts a
 * workflow on such an item and passes the task between the two users until it is closed, checking
 * status, attachments and locks along the way. testDeleteDatalistItem checks that an item with a
 * running workflow cannot be deleted.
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
import no.quanolia.alfresco.repo.model.LyseDatalistModel.CivilCorrespondencePurpose;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.CivilCorrespondenceStatus;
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

@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilCorrespondenceWorkflowIntegrationTest extends
        AbstractLyseRepoIntegrationTest {
    /**
     * These fields are static because JUnit makes a new instance for each test method, while the
     * site and users are created only once and shared by all tests.
     */
    private static SiteInfo site;
    private static NodeRef contractorRepUserNodeRef;
    private static NodeRef companyRepUserNodeRef;
    private static String companyRepUser;
    private static String contractorRepUser;
    /**
     * Keyed by this class, it records whether the one-time setup in beforeClassSetup has already
     * run.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(
            CivilCorrespondenceWorkflowIntegrationTest.class);
    
    /**
     * Runs before every test, but does the real setup only once. The admin user is set first on
     * every call because the setup needs admin rights, and a previous run of this method clears
     * the security context.
     */
    @Before
    public void beforeClassSetup() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil
                .getAdminUserName());
        
        // On later calls this returns with admin still authenticated. Each test then switches to
        // the user it needs.
        if(initClassHelper.isClassInitialzed()) {
            return;
        }
        
        // Appending the current milliseconds makes the site title unique, so repeated runs against
        // the same repository do not clash. createDatalistItem later expects this site to have a
        // dataLists container holding a list named Correspondence.
        site = createSite("civil-site", "CivilCorrespondenceTest" + System
                .currentTimeMillis(), SiteVisibility.PRIVATE,
                LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(site);

        // users with roles
        contractorRepUser = "contractor" + System.currentTimeMillis();
        // The user name is made unique with the same millisecond suffix, so each run gets new
        // users.
        contractorRepUserNodeRef = createUser(contractorRepUser);
        Assert.assertNotNull(contractorRepUserNodeRef);
        
        companyRepUser = "company" + System.currentTimeMillis();
        companyRepUserNodeRef = createUser(companyRepUser);
        Assert.assertNotNull(companyRepUserNodeRef);

        // contractor rep
        String siteContractorRepGroupShortName = _siteService
                .getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
        // A null group name would mean the site has no SiteContractorRep role, and nothing below
        // could grant it.
        Assert.assertNotNull(siteContractorRepGroupShortName);
        // Membership in the role group gives the contractor user that site role. The workflow
        // assertions rely on this to route pooled tasks to this user.
        _authorityService.addAuthority(siteContractorRepGroupShortName,
                contractorRepUser);

        // company rep
        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site
                .getShortName(), "SiteCompanyRep");
        // The same check for the company role, which testCorrespondence relies on when the company
        // rep receives the reply task.
        Assert.assertNotNull(siteCompanyRepGroupShortName);
        _authorityService.addAuthority(siteCompanyRepGroupShortName,
                companyRepUser);
        
        initClassHelper.disableNotNeededInBeforeClass();
        
        // Tests start with no authenticated user, so each one must set the user it acts as.
        _authenticationComponent.clearCurrentSecurityContext();

    }

    /**
     * Creates one correspondence item and commits it before returning. The site must still have
     * its dataLists container and Correspondence list, or the test fails at once. Each name in
     * responsibleGroups must resolve to an authority node, or an assertion fails inside the
     * transaction. An empty collection gives an item with no responsible groups.
     */
    private NodeRef createDatalistItem(Collection<String> responsibleGroups,
            final CivilCorrespondencePurpose purpose) {
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        NodeRef datalistContainer = _siteService.getContainer(site
                .getShortName(), "dataLists");
        Assert.assertNotNull(datalistContainer);
        NodeRef datalistNodeRef = projectService.getDataListByName(
                datalistContainer, "Correspondence");
        Assert.assertNotNull(datalistNodeRef);

        // The map is filled inside the callback, so a retried transaction puts the same keys again
        // with fresh dates instead of adding duplicates.
        final PropertyMap properties = new PropertyMap();
        // The flags mean a read-write transaction that is always new. The item is therefore
        // committed when this returns, so the caller can start a workflow on it.
        NodeRef dlItem = transactionHelper
                .doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
                    public NodeRef execute() throws Throwable {
                        properties.put(WorkflowModel.PROP_DUE_DATE, new Date());
                        properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE,
                                new Date());
                        // The literal must equal CivilCorrespondenceStatus.DRAFT.getValue(),
                        // because testCorrespondence checks for that value right after creation.
                        properties
                                .put(
                                        LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS,
                                        "draft");

                        properties
                                .put(
                                        LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_TITLE,
                                        "Correspondence "
                                                + System.currentTimeMillis());

                        properties
                                .put(
                                        LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_PURPOSE,
                                        purpose.getValue());

                        properties.put(
                                LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_DATE,
                                new Date());

                        // A random GUID is used as the child association name, so items created by
                        // repeated calls never share a name.
                        NodeRef dlItem = _nodeService
                                .createNode(
                                        datalistNodeRef,
                                        ContentModel.ASSOC_CONTAINS,
                                        QName.createQName(GUID.generate()),
                                        LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM,
                                        properties).getChildRef();
                        // The group associations are made in the same transaction as the node, so
                        // a failed lookup rolls back the whole item.
                        for (String responsibleGroup : responsibleGroups) {
                            NodeRef responsibleGroupNodeRef = _authorityService
                                    .getAuthorityNodeRef(responsibleGroup);
                            Assert.assertNotNull("Group not found "
                                    + responsibleGroup, responsibleGroupNodeRef);
                            _nodeService.createAssociation(dlItem,
                                    responsibleGroupNodeRef,
                                    LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);
                        }

                        return dlItem;
                    }
                }, false, true);
        Assert.assertNotNull(dlItem);
        return dlItem;
    }

    @Test
    public void testCorrespondence() {
        Assert.assertNotNull(companyRepUser);
        // Acts as the company rep, who starts the correspondence. The contractor groups are read
        // in a read-only transaction.
        _authenticationComponent.setCurrentUser(companyRepUser);
        
        //create datalist item for CivilCorrespondence purpose
        List<String> contractorGroups = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<List<String>>() {
            @Override
            public List<String> execute() throws Throwable {
                return projectService.getContractorGroups(site.getShortName());
            }
        }, true);
        
        // The contractor groups become the responsible groups. The assertions below expect this to
        // give the first pooled task to the contractor rep and none to the company rep.
        final NodeRef correspondenceNodeRef = createDatalistItem(contractorGroups, CivilCorrespondencePurpose.ACTION);
        Assert.assertNotNull(correspondenceNodeRef);
        Assert.assertEquals(LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM, _nodeService.getType(correspondenceNodeRef));
        // A newly created item must still be draft. Starting the workflow should move it to open.
        Assert.assertEquals(CivilCorrespondenceStatus.DRAFT.getValue(), _nodeService.getProperty(correspondenceNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS));
        
        //add attachment to the datalist item
        NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        Assert.assertNotNull(attachment);
        // This first attachment is linked directly to the item. It is why the attachment count is
        // two, not one, after the first reply.
        _nodeService.createAssociation(correspondenceNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        
        //start workflow from datalist item
        String workflowId = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            // Runs in a new, committed transaction so the workflow and the status change to open
            // are visible to the checks that follow.
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(correspondenceNodeRef);
            }
        }, false, true);
        Assert.assertNotNull(workflowId);
        Assert.assertEquals(CivilCorrespondenceStatus.OPEN.getValue(), _nodeService.getProperty(correspondenceNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS));
        
        //company rep has no tasks
        List<WorkflowTask> tasks = workflowService.getPooledTasks(companyRepUser);
        Assert.assertEquals(0, tasks.size());
        
        //contractor rep has one task
        tasks = workflowService.getPooledTasks(contractorRepUser);
        // There must be exactly one pooled task, so tasks.get(0) below is that task.
        Assert.assertEquals(1, tasks.size());
        // The contractor must be the current user before acting on their task.
        _authenticationComponent.setCurrentUser(contractorRepUser);
        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilCorrespondenceReceiverTask", task.getName());
        
        //contractor replies to company rep
              
        Map<QName, Serializable> taskProperties = task.getProperties();        
        
        //add attachment to the task
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
        //update task with new properties
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);
        
        //do the transition
        TransitionResult transitionResult = transition(contractorRepUser, companyRepUser, contractorRepUser, correspondenceNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS, task.getId(), "reply", CivilCorrespondenceStatus.OPEN.getValue(), null, null, companyRepUser, "lysewf:civilCorrespondenceSenderTask");
        
        //check that attachment was moved to datalist item        
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(correspondenceNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Two means the attachment linked at creation plus the one added to the task, which the
        // reply moved onto the item.
        Assert.assertEquals(2, dlAttachments.size());
        Assert.assertTrue(dlAttachments.contains(attachment));
        
        //check that attachment was moved to the Correspondence folder of the datalist item
        Serializable datalistId = _nodeService.getProperty(correspondenceNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef(); 
        // The attachment's new parent folder is named after the item's datalist ID. For example,
        // an ID of 42 gives a folder named "42".
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        
        //check attachment is in the Correspondence folder of the datalist
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        // That per-item folder must sit in a folder named Correspondence, the same name as the
        // data list.
        Assert.assertEquals("Correspondence", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
        
        //company rep replies to contractor rep
        task = transitionResult.poolTask;
        // The task for the company rep comes from the previous transition, not from a new
        // pooled-task query.
        taskProperties = task.getProperties();
        
        //add attachment to the task
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // The attachment above was created while the contractor was still the current user. Only
        // the task update and reply run as the company rep.
        _authenticationComponent.setCurrentUser(companyRepUser);
        //update task with new properties
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);
        
        //do the transition
        transitionResult = transition(companyRepUser, companyRepUser, contractorRepUser, correspondenceNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS, task.getId(), "reply", CivilCorrespondenceStatus.OPEN.getValue(), null, null, contractorRepUser, "lysewf:civilCorrespondenceReceiverTask");
        
        //check that attachment was moved to datalist item        
        dlAttachments = lyseNodeUtils.getTargetNodes(correspondenceNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Three attachments now: one from creation and one from each reply.
        Assert.assertEquals(3, dlAttachments.size());
        Assert.assertTrue(dlAttachments.contains(attachment));
        
        //check that attachment was moved to the Correspondence folder of the datalist item
        datalistId = _nodeService.getProperty(correspondenceNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        // Even though it came from the second task, this attachment must also land in the folder
        // named after the item's ID.
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        
        //check attachment is in the Correspondence folder of the datalist
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("Correspondence", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
        
        //contractor rep closes
        task = transitionResult.poolTask;
        // Closing expects the status to become closed. Unlike the reply calls, no next pooled user
        // or task name is passed.
        transitionResult = transition(contractorRepUser, companyRepUser, contractorRepUser, correspondenceNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS, task.getId(), "close", CivilCorrespondenceStatus.CLOSED.getValue(), null, null, null, null);
        
        //check workflow ended
        assertProcessEnded(workflowId);
        
        //check workflow id is removed
        workflowId = (String)_nodeService.getProperty(correspondenceNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // The workflow ID property must be removed from the item once the process has ended.
        Assert.assertNull(workflowId);
        
        //check attachments are locked
        Assert.assertTrue(isLocked(lyseNodeUtils.getTargetNodes(correspondenceNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS)));
        
    }
    
    /**
     * Tests does the datalist item belonging to workflow cannot be deleted
     * @throws JSONException
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
    	// Runs as the company rep. It uses the inherited startWorkflow helper, which returns a map
    	// holding a "workflows" entry, not the service call used in testCorrespondence.
    	_authenticationComponent
                    .setCurrentUser(companyRepUser);
            
            List<String> contractorGroups = transactionHelper
                    .doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<List<String>>() {
                        @Override
                        public List<String> execute() throws Throwable {
                            return projectService.getContractorGroups(site
                                    .getShortName());
                        }
                    }, true);
            
            NodeRef datalistItemNodeRef = createDatalistItem(contractorGroups, LyseDatalistModel.CivilCorrespondencePurpose.ACTION); 
            
            // Start workflow
            Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
            Assert.assertNotNull(jsonResult);
            Assert.assertNotNull(jsonResult.get("workflows"));

            // The entry is parsed from its string form, so it must serialize as a JSON array.
            JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows")
                    .toString());

            // Exactly one workflow is expected for the new item, so index 0 is the one under test.
            Assert.assertEquals(1, jsonWorkflows.length());

            JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
            Assert.assertNotNull(jsonWorkflow);

            // getString throws JSONException if the key is missing, which is why the method
            // declares it.
            String workflowId = jsonWorkflow.getString("workflowId");
            Assert.assertNotNull("Workflow ID is empty", workflowId);

            // Deletion is expected to be refused while a workflow runs. If deleteNode succeeds the
            // test fails.
            try{
            	_nodeService.deleteNode(datalistItemNodeRef);
            	Assert.fail("Datalist item with an ongoing workflow was deleted");
            }
            catch(AlfrescoRuntimeException e){
            	// Only the message text tells this refusal apart from other
            	// AlfrescoRuntimeExceptions, so a change to the wording breaks this check.
            	Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
            }
            
            // Cleanup removes the workflow while the datalist item stays in place.
            workflowService.deleteWorkflow(workflowId);
            
            // A deleted workflow must no longer be found by its ID.
            Assert.assertNull("Workflow still exists after deleting datalist item",
	                workflowService.getWorkflowById(workflowId));
            
	}
	
}
