/*
 * Drives the civil contract review workflow end to end against a running repository. Each test
 * creates a contract item in a project site's "Contracts" data list and starts the workflow on it.
 * It then switches the current user to each participant in turn to find, fill and end their tasks.
 * The per-test setup creates one shared site on first use and fresh users for every test, placing
 * them in the site role groups under which the tests later look for their tasks. After the tasks,
 * the tests check where attachments land, the final review status, the workflow id stored on the
 * item and the text of any comment written on it.
 */
package no.quanolia.alfresco.repo.it.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Runs through the Alfresco test runner against the repository named by the Remote annotation, so
 * the services used here act on a live repository whose data outlives a single test. Each test
 * therefore makes its own users and contract items rather than reusing earlier ones; only the site
 * is shared.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilReviewContractWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Deletes the site manager and company users held in the fields, that is, those made by the
     * most recent setup, through the inherited deleteUser.
     */
    @Override
    protected void cleanUp() {
        deleteUser(siteManagerUser);
        deleteUser(companyUser);
    }

    /**
     * Removes the authentication of the site manager, contractor and company users. Each removal
     * is guarded by an existence check, so a user that is already gone is skipped rather than
     * passed to deleteAuthentication.
     */
    @Override
    protected void cleanUserAndSite() {
        if (_authenticationService.authenticationExists(siteManagerUser)) {
            getServiceRegistry().getAuthenticationService().deleteAuthentication(siteManagerUser);
        }
        if (_authenticationService.authenticationExists(contractorUser)) {
            getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorUser);
        }
        if (_authenticationService.authenticationExists(companyUser)) {
            getServiceRegistry().getAuthenticationService().deleteAuthentication(companyUser);
        }
    }

    /**
     * Static so the site made by the first setup stays with the class while JUnit builds a new
     * test instance for each test; every later setup reuses it.
     */
    static SiteInfo contractorSite;

    /**
     * User names made fresh by each setup; the tests switch the current user among them to act as
     * each workflow participant.
     */
    private String siteManagerUser;
    private String companyUser;
    private String contractorDiscusserUser;
    private String contractorDiscusserUser2;
    private String contractorUser;

    /**
     * Person nodes returned by createUser. createContract links the contract item to these through
     * associations, so setup must have set them before any contract is made.
     */
    private NodeRef siteManagerUserNodeRef;
    private NodeRef companyUserNodeRef;
    private NodeRef contractorUserNodeRef;
    private NodeRef contractorDiscusserNodeRef;
    private NodeRef contractorDiscusser2NodeRef;

    /**
     * Static helper, keyed by this class, that records whether the one-time site creation has
     * already run.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(CivilReviewContractWorkflowIntegrationTest.class);


    /**
     * Runs before every test despite its name. It works as admin, creates the site only on the
     * first run, then creates five users whose names end in the current time in milliseconds, so
     * each test gets new accounts. Finally it adds them to the site and to the role groups the
     * tests rely on.
     */
    @Before
    public void beforeClassSetup() {

        // The site, user and membership calls below all run as the admin user.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        if (!initClassHelper.isClassInitialzed()) {
            // A private site of the project type; the timestamp in its short name keeps it apart
            // from sites left by earlier runs against the same repository.
            contractorSite = createSite("civil-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(contractorSite);
            // Marks the class as initialised, so later setups skip the site creation above.
            initClassHelper.disableNotNeededInBeforeClass();
        }
        siteManagerUser = "sitemanager" + System.currentTimeMillis();
        siteManagerUserNodeRef = createUser(siteManagerUser);

        contractorUser = "contractor" + System.currentTimeMillis();
        contractorUserNodeRef = createUser(contractorUser);

        companyUser = "company" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);

        contractorDiscusserUser = "contractorDiscusser" + System.currentTimeMillis();
        contractorDiscusserNodeRef = createUser(contractorDiscusserUser);

        contractorDiscusserUser2 = "contractorDiscusser2" + System.currentTimeMillis();
        contractorDiscusser2NodeRef = createUser(contractorDiscusserUser2);

        // All five users join the site; only the site manager gets the manager role, the rest are
        // contributors.
        setSiteMembership(contractorSite.getShortName(), siteManagerUser, "SiteManager");
        setSiteMembership(contractorSite.getShortName(), contractorUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), companyUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), contractorDiscusserUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), contractorDiscusserUser2, "SiteContributor");

        // Besides the plain site role, each participant joins a site-specific role group. The
        // contractor goes to SiteContractorRep, the company user to SiteCompanyRep and both
        // discussers to SiteContractorOnSite.
        String siteNameParticipantsGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
        _authorityService.addAuthority(siteNameParticipantsGroupShortName, contractorUser);

        String siteNameCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(siteNameCompanyRepGroupShortName, companyUser);

        String siteContractorDiscusserGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorOnSite");
        _authorityService.addAuthority(siteContractorDiscusserGroupShortName, contractorDiscusserUser);
        _authorityService.addAuthority(siteContractorDiscusserGroupShortName, contractorDiscusserUser2);
    }

    /**
     * Creates one contract item in the given list and returns its node. The item gets fixed
     * titles, document type, number, revision "A", a fixed revision date, contract and appendix,
     * which assertContractorReviewTaskProperties later expects to find copied onto the review
     * task. The flag decides whether the two discussers are linked as reviewers, and with that
     * whether discussion tasks appear once the workflow starts.
     */
    private NodeRef createContract(final NodeRef contractList, final boolean addContractorDiscussers){
        // Filled inside the callback; if the transaction is retried, the same keys are put again,
        // so the map ends with the same contents.
        final PropertyMap properties = new PropertyMap();
        // The flags ask for a read-write transaction that is new rather than joined, so the item
        // is committed when the helper returns and the workflow calls that follow can see it.
        final NodeRef contractNodeRef = transactionHelper.doInTransaction(
                new RetryingTransactionCallback<NodeRef>() {
                    public NodeRef execute() throws Throwable {
                        // The item starts in the DRAFT value; once the workflow runs, the review
                        // task reports the company review status instead.
                        properties.put(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
                        properties.put(LyseModel.PROP_CIVIL_TITLE1, "Lysebotn II Kraftverk");
                        properties.put(LyseModel.PROP_CIVIL_TITLE4, "øversiktsplan");
                        properties.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE, "Technical Specification");
                        properties.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER, "123");
                        properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
                        properties.put(LyseModel.PROP_CDL_REV_DATE, new org.joda.time.DateTime(2014,9,24,11,0,0,0).toDate());
                        properties.put(LyseModel.PROP_CIVIL_CDL_CONTRACT, "Main contract");
                        properties.put(LyseModel.PROP_APPENDIX, "Appendix G");

                        // A freshly generated GUID as the association name gives each item its own
                        // child name, so repeated creation in the same list does not clash.
                        final NodeRef contractNodeRef = _nodeService.createNode(contractList,
                                ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
                                LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST, properties).getChildRef();

                        // The contractor is linked as review responsible on every item; the tests
                        // later find the contractor review task among this user's assigned tasks.
                        _nodeService.createAssociation(contractNodeRef, contractorUserNodeRef,
                                LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);
                        if(addContractorDiscussers) {
                            _nodeService.createAssociation(contractNodeRef, contractorDiscusserNodeRef,
                                    LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEWERS);
                            _nodeService.createAssociation(contractNodeRef, contractorDiscusser2NodeRef,
                                    LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEWERS);
                        }

                        return contractNodeRef;
                    }
                }, false, true);
        return contractNodeRef;
    }

    /**
     * Walks every item of the site's Contracts list. For each document linked through the CDL
     * document association, it removes the contract-related aspect and then deletes the document
     * node; the items themselves stay in the list.
     */
    private void deleteAllContracts(){
        final NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(),
                "dataLists");
        NodeRef contractList = projectService.getDataListByName(datalistContainer, "Contracts");
        List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(contractList);
        for(ChildAssociationRef contractAssoc: childAssocs){
            NodeRef cdlNodeRef = contractAssoc.getChildRef();
            List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(cdlNodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
            for(AssociationRef docAssoc: targetAssocs){
                _nodeService.removeAspect(docAssoc.getTargetRef(), LyseModel.ASPECT_CONTRACT_RELATED);
                _nodeService.deleteNode(docAssoc.getTargetRef());
            }
        }
    }

    /**
     * Approve path with discussers. The contractor creates the item and starts the workflow, each
     * discusser holds one task, the first discusser attaches a file and ends their task, and then
     * the contractor approves. The second discusser's task is never ended, yet the process is
     * still expected to end after the approval.
     */
    @Test
    public void testApprove() throws Exception {
        // Create a new contract.
        _authenticationComponent.setCurrentUser(contractorUser);
        final NodeRef contractNodeRef = createContract(true);

        // start returns the instance id, and the workflow must also store that id on the item;
        // after the process ends the same property is expected to be gone.
        String workflowInstanceId = start(contractNodeRef);
        String workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);

        assertDiscusserTasks();

        // Discuss on the site.
        _authenticationComponent.setCurrentUser(contractorDiscusserUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        WorkflowTask contractorDiscusserTask = tasks.get(0);
        assertEquals("lysewf:civilContractContractorDiscussionUserTask", contractorDiscusserTask.getName());
        Map<QName, Serializable> taskProperties = contractorDiscusserTask.getProperties();
        // attachFile adds a new document to the task property map under the attachments
        // association. updateTask then sends the map to the workflow, so the attachment is part of
        // the task when it is ended.
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(contractorDiscusserTask.getId(), taskProperties, null, null);
        // The task is ended in its own new transaction, so whatever completing it changes is
        // committed before the checks that follow read the item.
        transactionHelper.doInTransaction(
                new RetryingTransactionCallback<Void>() {
                    public Void execute() throws Throwable {
                        workflowService.endTask(contractorDiscusserTask.getId(), null);
                        return null;
                    }
                }, false, true);
        // Ending the task copies the attachment onto the item. It must then sit in a folder named
        // after the item's datalist id, and that folder's parent must be named "Contracts".
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        Serializable datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contracts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // Contractor Review (approve).
        _authenticationComponent.setCurrentUser(contractorUser);
        // The contractor still has exactly one task in progress, the review task, even though the
        // second discusser's task is open.
        tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        WorkflowTask contractorReviewTask = tasks.get(0);
        assertEquals("lysewf:civilContractContractorReviewUserTask", contractorReviewTask.getName());
        taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Plain approval passes a null comment, so contractorReview sets no comment property.
        contractorReview(contractorReviewTask, LyseWorkflowModel.CivilContractorReviewOutcome.APPROVED.getValue(), null, taskProperties);
        dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Two attachments now: the one from the discussion task plus the one from the review task.
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contracts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));


        // Once the process has ended, the workflow id property must be removed from the item and
        // the civil review status set to APPROVED.
        assertProcessEnded(workflowInstanceId);
        // Make sure that the workflowId is deleted.
        workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertNull(workflowId);
        String cdlItemReviewStatus = (String) _nodeService.getProperty(contractNodeRef,
                LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        assertEquals(LyseModel.CivilCdlReviewStatus.APPROVED.getValue(), cdlItemReviewStatus);

        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Same approve path for an item without discussers, this time created by the company user.
     * With no discussion tasks, the contractor's review task is the first step, and the item ends
     * with a single attachment.
     */
    @Test
    public void testApproveWithoutDiscussers() throws Exception {
        // Create a new contract.
        _authenticationComponent.setCurrentUser(companyUser);
        final NodeRef contractNodeRef = createContract(false);

        String workflowInstanceId = start(contractNodeRef);
        String workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);

        // Contractor Review (approve).
        _authenticationComponent.setCurrentUser(contractorUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        WorkflowTask contractorReviewTask = tasks.get(0);
        assertEquals("lysewf:civilContractContractorReviewUserTask", contractorReviewTask.getName());
        Map<QName, Serializable> taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);

        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        contractorReview(contractorReviewTask, LyseWorkflowModel.CivilContractorReviewOutcome.APPROVED.getValue(), null, taskProperties);
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        Serializable datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contracts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));


        assertProcessEnded(workflowInstanceId);
        // Make sure that the workflowId is deleted.
        workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertNull(workflowId);
        String cdlItemReviewStatus = (String) _nodeService.getProperty(contractNodeRef,
                LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        assertEquals(LyseModel.CivilCdlReviewStatus.APPROVED.getValue(), cdlItemReviewStatus);

        _authenticationComponent.setCurrentUser(companyUser);
    }

    /**
     * Writes the outcome, plus the comment when one is given, into the caller's map, changing it
     * in place. It pushes the map to the task and then ends the task in a new transaction. In the
     * tests, approval ends the process, while rejection or approval with comments leads to a
     * pooled confirm task for the company user. A given comment ends up on the item with a prefix:
     * "This is a rejection comment" becomes "(Rev. A, Contractor Review, Decision): <p>This is a
     * rejection comment</p>".
     */
    private void contractorReview(WorkflowTask contractorReviewTask, String outcome, String reviewFinalComment, Map<QName, Serializable> taskProperties) {
        taskProperties.put(LyseWorkflowModel.PROP_CIVIL_CONTRACT_CONTRACTOR_REVIEW_USERTASK_OUTCOME, outcome);
        if (reviewFinalComment != null) {
            taskProperties.put(WorkflowModel.PROP_COMMENT, reviewFinalComment);
        }
        workflowService.updateTask(contractorReviewTask.getId(), taskProperties, null, null);
        transactionHelper.doInTransaction(
                new RetryingTransactionCallback<Void>() {
                    public Void execute() throws Throwable {
                        workflowService.endTask(contractorReviewTask.getId(), null);
                        return null;
                    }
                }, false, true);
    }

    /**
     * Checks that the review task carries the company review status and a copy of each fixed value
     * set by createContract. It also checks that the item's review due date is local midnight at
     * the start of the day fourteen days ahead; a check run late in the day still expects the
     * start of that later day, not the same clock time. It returns the task's property map so the
     * caller can add attachments and an outcome to it.
     */
    private Map<QName, Serializable> assertContractorReviewTaskProperties(NodeRef cdlNodeRef, WorkflowTask contractorReviewTask) {
        Map<QName, Serializable> taskProperties = contractorReviewTask.getProperties();
        assertEquals(LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue(), taskProperties.get(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        assertEquals("Lysebotn II Kraftverk", taskProperties.get(LyseModel.PROP_CIVIL_TITLE1));
        assertEquals("øversiktsplan", taskProperties.get(LyseModel.PROP_CIVIL_TITLE4));
        assertEquals("Technical Specification", taskProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE));
        assertEquals("123", taskProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER));
        assertEquals(new org.joda.time.DateTime(2014, 9, 24, 11, 0, 0, 0).toDate(), taskProperties.get(LyseModel.PROP_CDL_REV_DATE));
        assertEquals("A", taskProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        assertEquals("Main contract", taskProperties.get(LyseModel.PROP_CIVIL_CDL_CONTRACT));
        assertEquals("Appendix G", taskProperties.get(LyseModel.PROP_APPENDIX));
        DateTime midnight = new DateTime().withTimeAtStartOfDay();
        Date thisMidnight = midnight.plusDays(14).toDate();
        Date dueDate = (Date) _nodeService.getProperty(cdlNodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_DUE_DATE);
        assertEquals(thisMidnight, dueDate);
        return taskProperties;
    }

    /**
     * Switches the current user to each discusser in turn and expects exactly one in-progress task
     * for each, one task per linked reviewer. It leaves the current user set to the second
     * discusser, so callers switch user again before acting.
     */
    private void assertDiscusserTasks() {
        _authenticationComponent.setCurrentUser(contractorDiscusserUser);
        List<WorkflowTask> discusser1tasks = workflowService.getAssignedTasks(contractorDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, discusser1tasks.size());

        _authenticationComponent.setCurrentUser(contractorDiscusserUser2);
        List<WorkflowTask> discusser2tasks = workflowService.getAssignedTasks(contractorDiscusserUser2, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, discusser2tasks.size());
    }

    /**
     * Looks up the site's Contracts data list and creates an item in it. The flag is passed on
     * unchanged and decides whether the two discussers are linked. If the data list container is
     * missing, the test fails at once with a clear message.
     */
    private NodeRef createContract(boolean addCompanyDiscussers) {
        if (!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")) {
            fail("Datalist container gone missing!");
        }
        final NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(),
                "dataLists");

        NodeRef contractList = projectService.getDataListByName(datalistContainer, "Contracts");
        NodeRef contractNodeRef = createContract(contractList, addCompanyDiscussers);
        return contractNodeRef;
    }

    /**
     * Starts the workflow on the item through the project's workflow service in a new read-write
     * transaction, and returns the new instance id once it is committed.
     */
    private String start(final NodeRef contractNodeRef) {
        return transactionHelper.doInTransaction(
                new RetryingTransactionCallback<String>() {
                    public String execute() throws Throwable {
                        return lyseWorkflowService.startWorkflow(contractNodeRef);
                    }
                }, false, true);
    }


    /**
     * Rejection path. The contractor rejects with a comment. The company user then finds exactly
     * one pooled task and ends it without changes, after which the process must be over, the
     * status REJECTED and the rejection comment stored on the item. The discussion tasks are
     * created here but never ended.
     */
    @Test
    public void testReject() throws Exception {
        // Create a new contract.
        _authenticationComponent.setCurrentUser(contractorUser);
        NodeRef cdlNodeRef = createContract(true);

        String workflowInstanceId = start(cdlNodeRef);
        _authenticationComponent.setCurrentUser(contractorUser);
        String workflowId = (String) _nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        WorkflowTask contractorReviewTask = tasks.get(0);
        Map<QName, Serializable> taskProperties = assertContractorReviewTaskProperties(cdlNodeRef, contractorReviewTask);
        contractorReview(contractorReviewTask, LyseWorkflowModel.CivilContractorReviewOutcome.REJECTED.getValue(), "This is a rejection comment", taskProperties);
        _authenticationComponent.setCurrentUser(companyUser);
        // The confirm task is looked up among the company user's pooled tasks, not among tasks
        // assigned to them.
        tasks = workflowService.getPooledTasks(companyUser);
        assertEquals(1, tasks.size());
        final WorkflowTask confirmOutcomeUserTask = tasks.get(0);

        transactionHelper.doInTransaction(
                new RetryingTransactionCallback<Void>() {
                    public Void execute() throws Throwable {
                        workflowService.endTask(confirmOutcomeUserTask.getId(), null);
                        return null;
                    }
                }, false, true);
        assertProcessEnded(workflowInstanceId);
        String cdlItemReviewStatus = (String) _nodeService.getProperty(cdlNodeRef,
                LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        assertEquals(LyseModel.CivilCdlReviewStatus.REJECTED.getValue(), cdlItemReviewStatus);


        // Reads the content of the first comment in a page of at most ten. The expected text shows
        // the prefix with revision "A", step and decision, followed by the comment wrapped in a
        // paragraph tag.
        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(cdlNodeRef, pagingRequest);
        List<NodeRef> page = comments.getPage();
        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();
        assertEquals("(Rev. A, Contractor Review, Decision): <p>This is a rejection comment</p>", comment);

        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Approve-with-comments path, combining the discussion step, a commented approval and a
     * confirm task for the company user. Each of the three tasks adds one attachment, so the
     * item's attachment count grows from one to two to three, each in the folder named by the
     * datalist id under "Contracts".
     */
    @Test
    public void testApproveWithComment() throws Exception {
        _authenticationComponent.setCurrentUser(contractorUser);
        final NodeRef contractNodeRef = createContract(true);

        String workflowInstanceId = start(contractNodeRef);
        String workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);

        assertDiscusserTasks();

        _authenticationComponent.setCurrentUser(contractorDiscusserUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        WorkflowTask contractorDiscusserTask = tasks.get(0);
        assertEquals("lysewf:civilContractContractorDiscussionUserTask", contractorDiscusserTask.getName());
        Map<QName, Serializable> taskProperties = contractorDiscusserTask.getProperties();
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(contractorDiscusserTask.getId(), taskProperties, null, null);
        transactionHelper.doInTransaction(
                new RetryingTransactionCallback<Void>() {
                    public Void execute() throws Throwable {
                        workflowService.endTask(contractorDiscusserTask.getId(), null);
                        return null;
                    }
                }, false, true);
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        Serializable datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contracts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));


        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        WorkflowTask contractorReviewTask = tasks.get(0);
        taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);

        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        contractorReview(contractorReviewTask, LyseWorkflowModel.CivilContractorReviewOutcome.APPROVED_WITH_COMMENTS.getValue(), "This is an approval comment", taskProperties);
        dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contracts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));


        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getPooledTasks(companyUser);
        assertEquals(1, tasks.size());
        WorkflowTask confirmOutcomeUserTask = tasks.get(0);
        // Unlike plain approval, approving with comments adds this confirm-outcome step before the
        // process can end.
        assertEquals("lysewf:civilContractConfirmOutcomeUserTask", confirmOutcomeUserTask.getName());
        taskProperties = confirmOutcomeUserTask.getProperties();

        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // updateTask returns the updated task, which replaces the old reference. A final copy is
        // then needed because the anonymous callback can only capture effectively final locals.
        confirmOutcomeUserTask = workflowService.updateTask(confirmOutcomeUserTask.getId(), taskProperties, null, null);
        final WorkflowTask finalConfirmOutcomeUserTask = confirmOutcomeUserTask;
        transactionHelper.doInTransaction(
                new RetryingTransactionCallback<Void>() {
                    public Void execute() throws Throwable {
                        workflowService.endTask(finalConfirmOutcomeUserTask.getId(), null);
                        return null;
                    }
                }, false, true);
        dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(3, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contracts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));


        assertProcessEnded(workflowInstanceId);

        // The item keeps the approved-with-comments status rather than plain APPROVED.
        assertEquals(LyseModel.CivilCdlReviewStatus.APPROVED_WITH_COMMENTS.getValue(), (String) _nodeService.getProperty(contractNodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));

        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(contractNodeRef, pagingRequest);
        List<NodeRef> page = comments.getPage();
        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();
        assertEquals("(Rev. A, Contractor Review, Decision): <p>This is an approval comment</p>", comment);


        _authenticationComponent.setCurrentUser(companyUser);
    }

    /**
     * Starts a workflow through the inherited startWorkflow helper, whose result holds a
     * "workflows" entry parsed as a JSON array with exactly one workflow id. Deleting the item
     * while that workflow runs must throw with the ongoing-workflow message. The test then deletes
     * the workflow itself and expects it to be gone.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(contractorUser);

        NodeRef datalistItemNodeRef = createContract(true);
        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        assertNotNull(jsonResult);
        assertNotNull(jsonResult.get("workflows"));
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        assertNotNull(jsonWorkflow);
        String workflowId = jsonWorkflow.getString("workflowId");
        assertNotNull("Workflow ID is empty", workflowId);

        // fail raises an AssertionError, which this catch for AlfrescoRuntimeException does not
        // catch, so a delete that goes through still fails the test.
        try {
            _nodeService.deleteNode(datalistItemNodeRef);
            fail("Deleting a datalist item with an ongoing workflow should be refused");
        } catch (AlfrescoRuntimeException e) {
            assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        // With the workflow deleted, getWorkflowById must return null for its id.
        workflowService.deleteWorkflow(workflowId);
        assertNull("Workflow still exists after deleting datalist item", workflowService.getWorkflowById(workflowId));
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
    }
}
