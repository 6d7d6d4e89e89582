/*
 * Integration tests for the contract review workflow, run against a remote repository through the
 * Alfresco test runner. A one-time setup builds a parent project site, a contractor sub-site, five
 * users and their site roles. Each test then creates a contract data list item, starts the
 * workflow on it, and completes the user tasks in turn under each user's identity. After the tasks
 * end, the tests check the review status, the stored workflow id, the attachment folders and the
 * decision comments. Tasks are ended inside fresh write transactions.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ReviewContractWorkflowIntegrationTest
        extends AbstractLyseRepoIntegrationTest {
    /**
     * Static so that sites and users made once in setup stay shared across test methods, since
     * JUnit creates a new instance of the class for each test.
     */
    private static SiteInfo contractorSite;
    private static SiteInfo projectSite;
    private static String siteManagerUser;
    private static String contractorUser;
    private static String companyUser;
    private static String contractorDiscusserUser;
    private static String contractorDiscusser2User;
    /**
     * Person nodes returned by createUser; createContract links contracts to them by association,
     * so setup must fill them before any test runs.
     */
    private static NodeRef contractorUserNodeRef;
    private static NodeRef siteManagerUserNodeRef;
    private static NodeRef companyUserNodeRef;
    private static NodeRef contractorDiscusserNodeRef;
    private static NodeRef contractorDiscusser2NodeRef;

    /**
     * Guards the setup in beforeClassSetup so it runs only on the first call, not before every
     * test.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(ReviewContractWorkflowIntegrationTest.class);

    /**
     * Runs before each test but does real work only once, through the initClassHelper check. Admin
     * rights are needed to create sites and users and to change group membership.
     */
    @Before
    public void beforeClassSetup() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        if (!initClassHelper.isClassInitialzed()) {
            // The millisecond suffix keeps site short names unique between runs against the same
            // remote repository, so a leftover site from an earlier run does not clash.
            projectSite        = createSite("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(projectSite);
            contractorSite        = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(contractorSite);

            // Every user name gets its own timestamp call, so names stay unique between runs.
            siteManagerUser = "sitemanager" + System.currentTimeMillis();
            siteManagerUserNodeRef = createUser(siteManagerUser);

            contractorUser = "contractor" + System.currentTimeMillis();
            contractorUserNodeRef = createUser(contractorUser);

            companyUser = "company" + System.currentTimeMillis();
            companyUserNodeRef = createUser(companyUser);

            contractorDiscusserUser = "contractorDiscusser" + System.currentTimeMillis();
            contractorDiscusserNodeRef = createUser(contractorDiscusserUser);

            contractorDiscusser2User = "contractorDiscusser2" + System.currentTimeMillis();
            contractorDiscusser2NodeRef = createUser(contractorDiscusser2User);

            // All five users join the contractor site as members first; the custom role groups
            // below are looked up on this site.
            setSiteMembership(contractorSite.getShortName(), siteManagerUser, "SiteManager");
            setSiteMembership(contractorSite.getShortName(), contractorUser, "SiteContributor");
            setSiteMembership(contractorSite.getShortName(), companyUser, "SiteContributor");
            setSiteMembership(contractorSite.getShortName(), contractorDiscusserUser, "SiteContributor");
            setSiteMembership(contractorSite.getShortName(), contractorDiscusser2User, "SiteContributor");

            // The custom role group for SiteContractorRep receives the contractor user, who is
            // later assigned the mandatory review task.
            String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
            _authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);

            // The company user in SiteCompanyRep is the one who later finds the confirm-outcome
            // task in the pooled task list.
            String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
            _authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

            // Both discusser users go into the SiteContractorOnSite group; with reviewers
            // attached, each receives one discussion task.
            String siteContractorSiteGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorOnSite");
            _authorityService.addAuthority(siteContractorSiteGroupShortName, contractorDiscusserUser);
            _authorityService.addAuthority(siteContractorSiteGroupShortName, contractorDiscusser2User);

            // Links the contractor site as a sub-project of the project site.
            _nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);

            // Marks setup as done so later calls skip the block above.
            initClassHelper.disableNotNeededInBeforeClass();
        }
        // Clears the admin identity so that each test must set its own current user before it
        // calls services.
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Creates a contract item in the given data list and returns its node. It runs as a new,
     * writable transaction (the false and true arguments), so the node is committed before the
     * workflow is started on it.
     */
    private NodeRef createContract(final NodeRef contractList, final boolean addContractorDiscussers) {
        final PropertyMap properties = new PropertyMap();
        NodeRef contractNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                // The item starts in DRAFT; after the workflow starts, the review task is expected
                // to show COMPANY_REVIEW.
                properties.put(LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
                properties.put(LyseModel.PROP_TITLE1, "Lysebotn II Kraftverk");
                properties.put(LyseModel.PROP_TITLE4, "øversiktsplan");
                properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE, "Technical Specification");
                properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER, "123");
                // The revision number "A" set here shows up again in the stored decision comments
                // as "Rev. A".
                properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
                // A fixed revision date; assertContractorReviewTaskProperties compares the task
                // property against this same value.
                properties.put(LyseModel.PROP_CDL_REV_DATE, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
                // A random GUID serves as the association name, so repeated contracts in the same
                // list never clash.
                NodeRef contractNodeRef = _nodeService.createNode(contractList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CONTRACT_LIST, properties).getChildRef();
                // The contractor user is always made review responsible, which is why the
                // contractor review task lands with that user in every test.
                _nodeService.createAssociation(contractNodeRef, contractorUserNodeRef, LyseDatalistModel.ASSOC_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);

                // When true, the two discusser users become reviewers. With two reviewers, the
                // workflow opens one discussion task per discusser before the contractor review.
                if (addContractorDiscussers) {
                    _nodeService.createAssociation(contractNodeRef, contractorDiscusserNodeRef, LyseDatalistModel.ASSOC_CONTRACT_CONTRACTOR_REVIEWERS);
                    _nodeService.createAssociation(contractNodeRef, contractorDiscusser2NodeRef, LyseDatalistModel.ASSOC_CONTRACT_CONTRACTOR_REVIEWERS);
                }
                return contractNodeRef;
            }
        }, false, true);

        return contractNodeRef;
    }

    private void deleteAllContracts() {
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        NodeRef contractList = projectService.getDataListByName(datalistContainer, "Contract");
        List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(contractList);
        for (ChildAssociationRef contractAssoc : childAssocs) {
            NodeRef cdlNodeRef = contractAssoc.getChildRef();
            List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(cdlNodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
            for (AssociationRef docAssoc : targetAssocs) {
                _nodeService.removeAspect(docAssoc.getTargetRef(), LyseModel.ASPECT_CONTRACT_RELATED);
                _nodeService.deleteNode(docAssoc.getTargetRef());
            }
        }
    }

    /**
     * Full approval path with discussers. Each discusser gets a task, the first ends theirs with
     * an attachment, then the contractor approves with another attachment. The workflow then ends,
     * the stored workflow id is cleared and the status becomes APPROVED.
     */
    @Test
    public void testApprove() throws Exception {
        _authenticationComponent.setCurrentUser(contractorUser); // Has added contract, and will be waiting for it to finish review process

        // Passing true attaches both discussers as reviewers.
        NodeRef contractNodeRef = createContract(true);

        // The returned instance id must equal the id written to the contract node, which shows
        // that the node is linked to its running workflow.
        String workflowInstanceId = start(contractNodeRef);
        String workflowId = (String)_nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID); // Check workflowId in datalist node
        assertEquals(workflowInstanceId, workflowId);

        // Leaves the current user set to the second discusser, so the next line switches back to
        // the first one.
        assertDiscusserTasks();

        _authenticationComponent.setCurrentUser(contractorDiscusserUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());              // Should have 1 task, discussion
        final WorkflowTask contractorDiscusserTask = tasks.get(0);
        assertEquals("lysewf:contractContractorDiscussionUserTask", contractorDiscusserTask.getName());
        Map<QName, Serializable> taskProperties = contractorDiscusserTask.getProperties();

        // Creates a file in the document library and adds it to the task's attachments association
        // in the property map. updateTask must then write the map back before the task ends.
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(contractorDiscusserTask.getId(), taskProperties, null, null);

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                // Ending the discussion task within a new transaction commits the attachment
                // handling before the data list checks that follow.
                workflowService.endTask(contractorDiscusserTask.getId(), null);
                return null;
            }
        }, false, true);

        // After the discussion task ends, its attachment must be linked to the data list item: one
        // attachment so far.
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        Serializable datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);

        // The attachment is expected to be moved under a folder named after the item's data list
        // item id, which in turn sits in a folder named "Contract".
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));

        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contract", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());              // Should have review mandatory form task
        final WorkflowTask contractorReviewTask = tasks.get(0);
        assertEquals("lysewf:contractContractorReviewUserTask", contractorReviewTask.getName());
        // Checks the copied contract properties and the due date, and returns the task's property
        // map for the caller to add to.
        taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);


        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // With APPROVED and no comment, no decision comment is stored, and the workflow ends
        // without a company confirm task.
        contractorReview(contractorReviewTask, LyseWorkflowModel.ContractorReviewOutcome.APPROVED.getValue(), null, taskProperties);

        dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // The count is now 2: the discussion attachment plus the review attachment.
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);

        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));

        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contract", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        assertProcessEnded(workflowInstanceId);         // Workflow should now have ended
        workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

        // A workflow id of null on the node shows that the link was removed when the process
        // ended.
        assertNull(workflowId);

        assertEquals(LyseModel.CdlReviewStatus.APPROVED.getValue(), (String) _nodeService.getProperty(contractNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));
        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Same approval path without discussers. With the reviewers flag false, no discussion tasks
     * are created, so the contractor review task is the first task in the workflow.
     */
    @Test
    public void testApproveWithoutDiscussers() throws Exception {
        // The contract is created as the company user, but the review task still goes to the
        // contractor user, because createContract always sets the contractor as review
        // responsible.
        _authenticationComponent.setCurrentUser(companyUser); // Has added contract, and will be waiting for it to finish review process

        NodeRef contractNodeRef = createContract(false);

        String workflowInstanceId = start(contractNodeRef);
        String workflowId = (String)_nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID); // Check workflowId in datalist node
        assertEquals(workflowInstanceId, workflowId);

        _authenticationComponent.setCurrentUser(contractorUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());              // Should have review mandatory form task
        final WorkflowTask contractorReviewTask = tasks.get(0);
        assertEquals("lysewf:contractContractorReviewUserTask", contractorReviewTask.getName());
        Map<QName, Serializable> taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);


        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        contractorReview(contractorReviewTask, LyseWorkflowModel.ContractorReviewOutcome.APPROVED.getValue(), null, taskProperties);

        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Only the review attachment exists here, so the count is 1 rather than 2.
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        Serializable datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);

        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));

        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contract", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        assertProcessEnded(workflowInstanceId);         // Workflow should now have ended
        workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

        assertNull(workflowId);

        assertEquals(LyseModel.CdlReviewStatus.APPROVED.getValue(), (String) _nodeService.getProperty(contractNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));
        _authenticationComponent.setCurrentUser(companyUser);
    }

    /**
     * Sets the review outcome, plus the final comment when one is given, on the task properties,
     * and saves them with updateTask. It then ends the task in a new writable transaction, so the
     * outcome is stored before the transition reads it.
     */
    private void contractorReview(final WorkflowTask contractorReviewTask, String outcome, String reviewFinalComment, Map<QName, Serializable> taskProperties) {
        taskProperties.put(LyseWorkflowModel.PROP_CONTRACT_CONTRACTOR_REVIEW_USERTASK_OUTCOME, outcome);
        // A null comment leaves any existing comment property unchanged.
        if (reviewFinalComment != null) {
            taskProperties.put(WorkflowModel.PROP_COMMENT, reviewFinalComment);
        }
        workflowService.updateTask(contractorReviewTask.getId(), taskProperties, null, null);

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(contractorReviewTask.getId(), null);
                return null;
            }
        }, false, true);
    }

    /**
     * Asserts that the review task carries the contract's values from createContract and that the
     * status is COMPANY_REVIEW. It returns the same property map so callers can add attachments
     * and the outcome to it.
     */
    private Map<QName, Serializable> assertContractorReviewTaskProperties(NodeRef cdlNodeRef, WorkflowTask contractorReviewTask) {
        Map<QName, Serializable> taskProperties = contractorReviewTask.getProperties();
        assertEquals(LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue(), taskProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));

        assertEquals("Lysebotn II Kraftverk", taskProperties.get(LyseModel.PROP_TITLE1));
        assertEquals("øversiktsplan", taskProperties.get(LyseModel.PROP_TITLE4));
        assertEquals("Technical Specification", taskProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
        assertEquals("123", taskProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
        assertEquals(new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate(), taskProperties.get(LyseModel.PROP_CDL_REV_DATE));
        assertEquals("A", taskProperties.get(LyseModel.PROP_CDL_REV_NUMBER));

        // The expected due date is the start of today plus 14 days. For example, when the test
        // runs at 15:30 on some day, it expects 00:00 fourteen days later. The date is read from
        // the contract node, not from the task.
        DateTime midnight = new DateTime().withTimeAtStartOfDay();
        Date thisMidnight = midnight.plusDays(14).toDate();
        Date dueDate = (Date)_nodeService.getProperty(cdlNodeRef, LyseModel.PROP_CDL_REVIEW_DUE_DATE);
        assertEquals(thisMidnight, dueDate);

        return taskProperties;
    }

    /**
     * Asserts that each discusser holds exactly one in-progress task. It switches the current user
     * to each one in turn and leaves it set to the second discusser.
     */
    private void assertDiscusserTasks() {
        _authenticationComponent.setCurrentUser(contractorDiscusserUser);
        List<WorkflowTask> discusser1tasks = workflowService.getAssignedTasks(contractorDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, discusser1tasks.size());
        _authenticationComponent.setCurrentUser(contractorDiscusser2User);
        List<WorkflowTask> discusser2tasks = workflowService.getAssignedTasks(contractorDiscusser2User, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, discusser2tasks.size());
    }

    /**
     * Looks up the "Contract" data list in the contractor site's dataLists container and creates
     * an item there, passing the flag on as the reviewers option. The test fails at once if the
     * container is gone, rather than failing later on a null node.
     */
    private NodeRef createContract(final boolean addCompanyDiscussers) {
        if (!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")) {
            fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        NodeRef contractList = projectService.getDataListByName(datalistContainer, "Contract");
        final NodeRef contractNodeRef = createContract(contractList, addCompanyDiscussers);
        return contractNodeRef;
    }

    /**
     * Starts the workflow on the contract in a new writable transaction and returns the workflow
     * instance id.
     */
    private String start(final NodeRef contractNodeRef) {
        String workflowInstanceId = transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(contractNodeRef);
            }
        }, false, true);
        return workflowInstanceId;
    }

    /**
     * Rejection path. Discussers are attached but their tasks are left open, and the contractor
     * rejects at once with a comment. The company user then finds one pooled confirm task; ending
     * it ends the process with status REJECTED and a stored decision comment.
     */
    @Test
    public void testReject() throws Exception {
        _authenticationComponent.setCurrentUser(contractorUser); // Has added contract, and will be waiting for it to finish review process

        NodeRef contractNodeRef = createContract(true);

        String workflowInstanceId = start(contractNodeRef);

        _authenticationComponent.setCurrentUser(contractorUser);
        String workflowId = (String) _nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID); // Check workflowId in datalist node
        assertEquals(workflowInstanceId, workflowId);

        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());              // Should have review mandatory form task
        final WorkflowTask contractorReviewTask = tasks.get(0);

        Map<QName, Serializable> taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);

        // A rejection outcome routes to a company confirm task instead of ending the workflow
        // directly.
        contractorReview(contractorReviewTask, LyseWorkflowModel.ContractorReviewOutcome.REJECTED.getValue(), "This is a rejection comment", taskProperties);
        _authenticationComponent.setCurrentUser(companyUser);

        // The confirm task is offered to the company group as a pooled task, not assigned to the
        // user, so getAssignedTasks would not find it.
        tasks = workflowService.getPooledTasks(companyUser);
        assertEquals(1, tasks.size());              // Should have form task to edit
        final WorkflowTask confirmOutcomeUserTask = tasks.get(0);

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(confirmOutcomeUserTask.getId(), null);
                return null;
            }
        }, false, true);

        assertProcessEnded(workflowInstanceId);         // Workflow should now have ended

        String cdlItemReviewStatus = (String)_nodeService.getProperty(contractNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS);
        assertEquals(LyseModel.CdlReviewStatus.REJECTED.getValue(), cdlItemReviewStatus);

        // Reads the first page of up to 10 comments on the contract. Only one comment is expected,
        // so index 0 is the decision comment.
        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(contractNodeRef, pagingRequest);
        List<NodeRef> page = comments.getPage();
        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();
        // The stored comment is prefixed with the revision number from createContract ("A"), the
        // phase and "Decision", and the entered text is wrapped in a paragraph tag.
        assertEquals("(Rev. A, Contractor Review, Decision): <p>This is a rejection comment</p>", comment);

        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Approve-with-comments path. A discusser attachment, a review attachment and a confirm-task
     * attachment all end up under the contract, 3 in total. The process ends with status
     * APPROVED_WITH_COMMENTS and the approval comment stored.
     */
    @Test
    public void testApproveWithComment() throws Exception {
        _authenticationComponent.setCurrentUser(contractorUser); // Has added contract, and will be waiting for it to finish review process

        NodeRef contractNodeRef = createContract(true);

        String workflowInstanceId = start(contractNodeRef);
        String workflowId = (String)_nodeService.getProperty(contractNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID); // Check workflowId in datalist node
        assertEquals(workflowInstanceId, workflowId);

        assertDiscusserTasks();

        _authenticationComponent.setCurrentUser(contractorDiscusserUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(contractorDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());              // Should have 1 task, discussion
        final WorkflowTask contractorDiscusserTask = tasks.get(0);
        assertEquals("lysewf:contractContractorDiscussionUserTask", contractorDiscusserTask.getName());
        Map<QName, Serializable> taskProperties = contractorDiscusserTask.getProperties();

        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(contractorDiscusserTask.getId(), taskProperties, null, null);

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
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
        assertEquals("Contract", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());              // Should have review mandatory form task
        final WorkflowTask contractorReviewTask = tasks.get(0);

        taskProperties = assertContractorReviewTaskProperties(contractNodeRef, contractorReviewTask);

        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // Unlike a plain approval, APPROVED_WITH_COMMENTS leads to a company confirm-outcome task
        // before the workflow can end.
        contractorReview(contractorReviewTask, LyseWorkflowModel.ContractorReviewOutcome.APPROVED_WITH_COMMENTS.getValue(), "This is an approval comment", taskProperties);

        dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);

        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));

        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contract", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getPooledTasks(companyUser);
        assertEquals(1, tasks.size());              // Should have form task to edit
        WorkflowTask confirmOutcomeUserTask = tasks.get(0);
        assertEquals("lysewf:contractConfirmOutcomeUserTask", confirmOutcomeUserTask.getName());

        taskProperties = confirmOutcomeUserTask.getProperties();

        // A third attachment is added through the confirm task's own attachment property.
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // The task returned by updateTask replaces the local one; it is copied into a final
        // variable so the anonymous callback can use it.
        confirmOutcomeUserTask = workflowService.updateTask(confirmOutcomeUserTask.getId(), taskProperties, null, null);

        final WorkflowTask finalConfirmOutcomeUserTask = confirmOutcomeUserTask;
        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(finalConfirmOutcomeUserTask.getId(), null);
                return null;
            }
        }, false, true);

        dlAttachments = lyseNodeUtils.getTargetNodes(contractNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // The count is now 3: one attachment from each of the three tasks.
        assertEquals(3, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        datalistId = _nodeService.getProperty(contractNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        assertNotNull(datalistId);

        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));

        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        assertEquals("Contract", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        assertProcessEnded(workflowInstanceId);         // Workflow should now have ended

        assertEquals(LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue(), (String)_nodeService.getProperty(contractNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));

        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(contractNodeRef, pagingRequest);
        List<NodeRef> page = comments.getPage();
        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();
        assertEquals("(Rev. A, Contractor Review, Decision): <p>This is an approval comment</p>", comment);
        _authenticationComponent.setCurrentUser(companyUser);
    }

    /**
     * Starts the workflow through the inherited startWorkflow helper, which returns a JSON result
     * holding a "workflows" array with exactly one entry. Deleting the item while that workflow
     * runs is expected to fail with the given message. The workflow is then deleted and must no
     * longer be found by id.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(contractorUser);
        NodeRef datalistItemNodeRef = createContract(true);
        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);

        assertNotNull(jsonResult);
        assertNotNull(jsonResult.get("workflows"));

        // The "workflows" value is turned back into text and parsed again as a JSONArray so its
        // entries can be read.
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        assertNotNull(jsonWorkflow);

        String workflowId = jsonWorkflow.getString("workflowId");

        assertNotNull("Workflow ID is empty", workflowId);

        // Only an AlfrescoRuntimeException is caught, and its message must contain the stated
        // refusal text.
        try {
            _nodeService.deleteNode(datalistItemNodeRef);
        } catch (AlfrescoRuntimeException e) {
            assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        // Deleting the workflow by id clears the running process that kept the item from being
        // deleted; getWorkflowById must then return null.
        workflowService.deleteWorkflow(workflowId);
        assertNull("Workflow still exists after deleting datalist item", workflowService.getWorkflowById(workflowId));
    }
}
