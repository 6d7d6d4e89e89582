/*
 * Integration tests that drive a contractor-document review workflow end to end against a running
 * repository, switching the current user to act as each participant in turn. Setup builds a
 * project site linked to a contractor site and an interface site, and fresh users placed in site
 * role groups. Each test creates a datalist item with review data, starts the workflow, completes
 * tasks for the interface reviewer, the company discussers, the company reviewer and, where
 * needed, the contractor, then checks the item's attachments, review status, workflow id and
 * posted comments. One test checks that a datalist item with a running workflow cannot be deleted.
 */
package no.quanolia.alfresco.repo.it.workflow;

import static no.quanolia.alfresco.repo.model.LyseModel.CdlReviewStatus.APPROVED;
import static no.quanolia.alfresco.repo.model.LyseModel.CdlReviewStatus.REJECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CdlReviewStatus;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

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
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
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

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ReviewCDLWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
    private String siteManagerUser;
    private String contractorUser;
    private String companyUser;
    private String companyDiscusserUser, companyDiscusserUser2;
    private String interfaceReviewerUser;
    private String interfaceReviewerGroupName;
    /**
     * Static because JUnit builds a new instance per test method; the sites are created once and
     * reused by every later test in the class.
     */
    private static SiteInfo projectSite;
    private static SiteInfo interfaceSite;
    private static SiteInfo contractorSite;
    private NodeRef interfaceReviewerUserNodeRef;
    private NodeRef contractorUserNodeRef;
    private NodeRef siteManagerUserNodeRef;
    private NodeRef companyUserNodeRef;
    private NodeRef interfaceReviewGroupNodeRef;
    private NodeRef companyDiscusserNodeRef, companyDiscusser2NodeRef;

    /**
     * Tracks whether the one-time site setup has run for this class, so the sites are not created
     * again before each test.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(ReviewCDLWorkflowIntegrationTest.class);

    /**
     * Runs before every test: creates the sites only on the first run, then always creates new
     * users and group memberships. It ends with the security context cleared, so each test must
     * set its own current user.
     */
    @Before
    public void beforeClassSetup() {
        // Site creation, role groups and authority changes below need admin rights.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        if (!initClassHelper.isClassInitialzed()) {
            // The millisecond suffix keeps short names unique across runs against the same
            // repository.
            projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(projectSite);

            contractorSite = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(contractorSite);

            initClassHelper.disableNotNeededInBeforeClass();

            interfaceSite = createSite("interface-site", "interfaceSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(interfaceSite);

            // The two flags mean read-write and a new transaction, so the associations are
            // committed before the first test starts.
            transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
                @Override
                public Void execute() {
                    // The contractor site becomes a sub-project and the interface site an
                    // interface project of the project site; the workflow is expected to reach
                    // reviewers through these links.
                    _nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                    _nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
                    return null;
                }
            }, false, true);
        }

        // Each name takes a millisecond suffix so repeated runs never collide with users left
        // over; within one run the prefixes keep the names apart even when the suffix is the same.
        siteManagerUser = "sitemanager" + System.currentTimeMillis();
        siteManagerUserNodeRef = createUser(siteManagerUser);

        contractorUser = "contractor" + System.currentTimeMillis();
        contractorUserNodeRef = createUser(contractorUser);

        companyUser = "company" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);

        companyDiscusserUser = "companyDiscusser" + System.currentTimeMillis();
        companyDiscusserNodeRef = createUser(companyDiscusserUser);

        companyDiscusserUser2 = "companyDiscusser2" + System.currentTimeMillis();
        companyDiscusser2NodeRef = createUser(companyDiscusserUser2);

        setSiteMembership(contractorSite.getShortName(), siteManagerUser, "SiteManager");
        setSiteMembership(contractorSite.getShortName(), contractorUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), companyUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), companyDiscusserUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), companyDiscusserUser2, "SiteContributor");

        // Looks up the group behind a custom site role; membership in these groups, not the plain
        // site role, decides who acts as contractor rep, company rep or on-site discusser.
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);

        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

        String siteCompanySiteGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyOnSite");
        _authorityService.addAuthority(siteCompanySiteGroupShortName, companyDiscusserUser);
        _authorityService.addAuthority(siteCompanySiteGroupShortName, companyDiscusserUser2);

        // The interface reviewer reaches the interface site only through a new group; the datalist
        // item links that group, not the user, as interface reviewer.
        interfaceReviewerUser = "interfaceReviewer" + System.currentTimeMillis();
        interfaceReviewerUserNodeRef = createUser(interfaceReviewerUser);
        interfaceReviewerGroupName = "interfaceReviewerGroup" + System.currentTimeMillis();
        String createdAuthority = _authorityService.createAuthority(AuthorityType.GROUP, interfaceReviewerGroupName);
        _authorityService.addAuthority(createdAuthority, interfaceReviewerUser);
        interfaceReviewGroupNodeRef = _authorityService.getAuthorityNodeRef(createdAuthority);
        setSiteMembership(interfaceSite.getShortName(), createdAuthority, "SiteContributor");
        // Confirms the interface reviewer has no direct membership of the contractor site, so any
        // task they get comes through the group and interface site.
        assertFalse(_siteService.isMember(contractorSite.getShortName(), interfaceReviewerUser));
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Creates one datalist item in DRAFT status with fixed title, type, number, revision and
     * dates, which assertCompanyReviewTaskProperties later expects to find copied onto the company
     * review task. The company review responsible is always linked; the two discussers and the
     * reviewer group are linked only when their flags are true.
     */
    private NodeRef createCdl(final NodeRef cdrList, final boolean addCompanyDiscussers, final boolean addInterfaceReviewers) {
        final PropertyMap properties = new PropertyMap();
        // The property map is built outside the callback but filled inside it; on a retry the same
        // keys are simply put again with the same values.
        NodeRef cdrNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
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

                ChildAssociationRef cdlNodeRef = _nodeService.createNode(cdrList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CDL_LIST, properties);
                // Associations are added after the node exists because they need its child ref as
                // source.
                _nodeService.createAssociation(cdlNodeRef.getChildRef(), companyUserNodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
                if (addCompanyDiscussers) {
                    _nodeService.createAssociation(cdlNodeRef.getChildRef(), companyDiscusserNodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
                    _nodeService.createAssociation(cdlNodeRef.getChildRef(), companyDiscusser2NodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
                }
                if(addInterfaceReviewers) {
                    _nodeService.createAssociation(cdlNodeRef.getChildRef(), interfaceReviewGroupNodeRef, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
                }

                return cdlNodeRef.getChildRef();
            }
        }, false, true);
        return cdrNodeRef;
    }

    /**
     * For each item in the contractor list that has a workflow id, cancels that workflow and
     * deletes every document linked through the CDL document association, taking off the
     * CDL-related aspect before each delete. Items without a workflow id are left alone.
     */
    private void deleteAllCdls() {
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        NodeRef cdlList = projectService.getDataListByName(datalistContainer, "Contractors Documents");
        List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(cdlList);
        for (ChildAssociationRef cdlAssoc : childAssocs) {
            final NodeRef cdlNodeRef = cdlAssoc.getChildRef();
            if (_nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) == null) {
                continue;
            }
            String currentWorkflowId = (String) _nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
            lyseWorkflowService.cancelWorkflowForDatalistItem(currentWorkflowId);
            List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(cdlNodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
            for (AssociationRef docAssoc : targetAssocs) {
                _nodeService.removeAspect(docAssoc.getTargetRef(), LyseModel.ASPECT_CDL_RELATED);
                deleteNode(docAssoc.getTargetRef());
            }
        }
    }

    /**
     * Full path with every participant: interface review, then two discussers, then company
     * approval. Each task ends with one file attached, and the item's attachment count is checked
     * to grow 1, 2, 3 as each task ends.
     */
    @Test
    public void testApprove() throws Exception {
        _authenticationComponent.setCurrentUser(contractorUser);

        final NodeRef cdlNodeRef = createCdl(true, true);
        // The test expects that creating the item has already linked a document whose name ends
        // with fileholder.txt.
        assertTrue(((String) _nodeService.getProperty(_nodeService.getTargetAssocs(cdlNodeRef, LyseModel.ASSOC_CDL_DOCUMENT).get(0).getTargetRef(), ContentModel.PROP_NAME)).endsWith("fileholder.txt"));

        // These text properties are expected to be filled from the reviewer associations set in
        // createCdl.
        assertNotNull(_nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT));
        assertNotNull(_nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_CDL_COMPANY_REVIEWERS_AS_TEXT));
        assertNotNull(_nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT));

        // The returned instance id must match the id stored on the item, which later drops to null
        // once the process ends.
        final String workflowInstanceId = start(cdlNodeRef);

        assertPropertyEquals(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, workflowInstanceId);
        assertInterfaceReviewTask();

        _authenticationComponent.setCurrentUser(interfaceReviewerUser);

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Boolean>() {
            @Override
            public Boolean execute() throws Throwable {
                return lyseLockService.canLock(cdlNodeRef);
            }
        }, false, true);

        // The task reaches this user through the reviewer group; exactly one in-progress task is
        // expected.
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(interfaceReviewerUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        final WorkflowTask interfaceReviewerTask = tasks.get(0);

        Map<QName, Serializable> taskProperties = interfaceReviewerTask.getProperties();
        // attachFile adds a document from the interface site library to the task's attachment
        // association in the local map; updateTask must store the map before endTask, or ending
        // the task would not carry the attachment over.
        NodeRef attachment = attachFile(_siteService.getContainer(interfaceSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        updateTask(interfaceReviewerTask, taskProperties);

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(interfaceReviewerTask.getId(), null);
                return null;
            }
        }, false, true);

        // Ending the interface review task copies the task attachment to the datalist item, so
        // exactly one attachment is expected at this point.
        Collection<NodeRef> dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() {
                // Posted as the interface reviewer with the EXTERNAL restriction after the task
                // has ended; only a non-null result is checked.
                assertNotNull(lyseCommentService.postComment(new PostCommentParameter(cdlNodeRef, null, "Comment from interface reviewer", CommentRestriction.EXTERNAL.toString(), null)));
                return null;
            }
        }, false, true);

        // Ending the interface review should leave one in-progress discussion task for each of the
        // two discussers. The helper leaves the second discusser as current user, so the next line
        // switches back to the first.
        assertDiscusserTasks();

        _authenticationComponent.setCurrentUser(companyDiscusserUser);

        tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        final WorkflowTask companyDiscusserTask = tasks.get(0);
        assertEquals("lysewf:cdlCompanyDiscussionUserTask", companyDiscusserTask.getName());
        taskProperties = companyDiscusserTask.getProperties();
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        updateTask(companyDiscusserTask, taskProperties);
        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(companyDiscusserTask.getId(), null);
                return null;
            }
        }, false, true);

        // Second task attachment added, so the item now holds 2 attachments: the interface
        // reviewer's and this discusser's.
        dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Only the first discusser's task is ended here; the company reviewer is still expected to
        // have exactly one task.
        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);

        assertEquals(1, tasks.size());
        final WorkflowTask companyReviewTask = tasks.get(0);
        assertEquals("lysewf:cdlCompanyReviewUserTask", companyReviewTask.getName());
        taskProperties = assertCompanyReviewTaskProperties(cdlNodeRef, companyReviewTask);
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Plain approval with no final comment, so no comment property is set and no confirmation
        // task for the contractor follows.
        companyReview(companyReviewTask, LyseWorkflowModel.CompanyReviewOutcome.APPROVED.getValue(), null, taskProperties);

        // Third attachment from the company review task: 1 + 1 + 1 = 3.
        dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(3, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Approval ends the process straight away, clears the workflow id on the item and sets its
        // status to APPROVED.
        assertProcessEnded(workflowInstanceId);

        assertPropertyEquals(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, null);
        assertPropertyEquals(cdlNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, APPROVED.getValue());

        // Workflow deletion runs as the system user; the current user is then set back to the
        // contractor.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowInstanceId);

        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Same approval path, but the item has no discussers, so the company reviewer's task comes
     * next without any discussion step and only one attachment reaches the item.
     */
    @Test
    public void testApproveWithoutDiscussers() {
        _authenticationComponent.setCurrentUser(contractorUser);

        final NodeRef cdlNodeRef = createCdl(false, true);
        final String workflowInstanceId = start(cdlNodeRef);

        // Reads the id straight from the node, where other tests use assertPropertyEquals, and
        // compares it with the id returned by start.
        final String workflowId = (String) _nodeService.getProperty(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);

        // Only checks that the interface reviewer task exists; the test goes on to the company
        // review without ending it.
        assertInterfaceReviewTask();

        _authenticationComponent.setCurrentUser(companyUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);

        assertEquals(1, tasks.size());
        final WorkflowTask companyReviewTask = tasks.get(0);
        assertEquals("lysewf:cdlCompanyReviewUserTask", companyReviewTask.getName());
        Map<QName, Serializable> taskProperties = assertCompanyReviewTaskProperties(cdlNodeRef, companyReviewTask);
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        companyReview(companyReviewTask, LyseWorkflowModel.CompanyReviewOutcome.APPROVED.getValue(), null, taskProperties);

        // Only the company review attachment is present, so the count is 1.
        Collection<NodeRef> dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        assertProcessEnded(workflowInstanceId);

        assertPropertyEquals(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, null);
        assertPropertyEquals(cdlNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, APPROVED.getValue());
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowInstanceId);

        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Sets the outcome, and the final comment only when it is non-null, saves them on the task and
     * then ends the task in its own transaction. Saving first matters, because endTask is passed
     * no properties and the outcome is read from what is stored.
     */
    private void companyReview(final WorkflowTask companyReviewTask, String outcome, String reviewFinalComment, Map<QName, Serializable> taskProperties) {
        taskProperties.put(LyseWorkflowModel.PROP_CDL_COMPANY_REVIEW_USERTASK_OUTCOME, outcome);
        if (reviewFinalComment != null) {
            taskProperties.put(WorkflowModel.PROP_COMMENT, reviewFinalComment);
        }
        updateTask(companyReviewTask, taskProperties);
        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(companyReviewTask.getId(), null);
                return null;
            }
        }, false, true);
    }

    /**
     * Checks that the company review task carries copies of the item's properties with status
     * COMPANY_REVIEW, then returns the same map so callers can add attachments or an outcome
     * before saving.
     */
    private Map<QName, Serializable> assertCompanyReviewTaskProperties(NodeRef cdlNodeRef, WorkflowTask companyReviewTask) {
        Map<QName, Serializable> taskProperties = companyReviewTask.getProperties();
        assertEquals(CdlReviewStatus.COMPANY_REVIEW.getValue(), taskProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));
        assertEquals("Lysebotn II Kraftverk", taskProperties.get(LyseModel.PROP_TITLE1));
        assertEquals("øversiktsplan", taskProperties.get(LyseModel.PROP_TITLE4));
        assertEquals("Technical Specification", taskProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
        assertEquals("123", taskProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
        assertEquals(new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate(), taskProperties.get(LyseModel.PROP_CDL_REV_DATE));
        assertEquals("A", taskProperties.get(LyseModel.PROP_CDL_REV_NUMBER));

        // 14 days in the future from midnight
        DateTime midnight = new DateTime().withTimeAtStartOfDay();
        Date thisMidnight = midnight.plusDays(14).toDate();
        assertPropertyEquals(cdlNodeRef, LyseModel.PROP_CDL_REVIEW_DUE_DATE, thisMidnight);
        return taskProperties;
    }

    /**
     * Switches the current user to each discusser before reading their tasks, and leaves the
     * second discusser as current user.
     */
    private void assertDiscusserTasks() {
        _authenticationComponent.setCurrentUser(companyDiscusserUser);

        List<WorkflowTask> discusser1tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, discusser1tasks.size());

        _authenticationComponent.setCurrentUser(companyDiscusserUser2);
        List<WorkflowTask> discusser2tasks = workflowService.getAssignedTasks(companyDiscusserUser2, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, discusser2tasks.size());

    }

    /**
     * Leaves the interface reviewer as current user; callers switch away afterwards as needed.
     */
    private void assertInterfaceReviewTask() {
        _authenticationComponent.setCurrentUser(interfaceReviewerUser);
        List<WorkflowTask> interfaceReviewerTask = workflowService.getAssignedTasks(interfaceReviewerUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, interfaceReviewerTask.size());
    }

    /**
     * Finds the contractor site's data list named "Contractors Documents" and creates the item in
     * it, failing the test at once if the site has no dataLists container.
     */
    private NodeRef createCdl(final boolean addCompanyDiscussers, boolean addInterfaceReviewers) {
        if(! _siteService.hasContainer(contractorSite.getShortName(), "dataLists")) {
            fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        NodeRef cdlList = projectService.getDataListByName(datalistContainer, "Contractors Documents");
        NodeRef cdlNodeRef = createCdl(cdlList, addCompanyDiscussers, addInterfaceReviewers);
        return cdlNodeRef;
    }

    /**
     * Starts the workflow in a new read-write transaction and returns the workflow instance id
     * from the service.
     */
    private String start(final NodeRef cdlNodeRef) {
        return transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(cdlNodeRef);
            }
        }, false, true);
    }

    /**
     * Rejection path: the company reviewer rejects with a comment before any interface or
     * discussion task is ended, the contractor then confirms the outcome, and the decision comment
     * is checked on the item.
     */
    @Test
    public void testReject() throws Exception {
        _authenticationComponent.setCurrentUser(contractorUser);

        NodeRef cdlNodeRef = createCdl(true, true);
        final String workflowInstanceId = start(cdlNodeRef);

        // The test expects the company review task to be in progress right after start, with the
        // other reviewers' tasks still open.
        _authenticationComponent.setCurrentUser(companyUser);
        assertPropertyEquals(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, workflowInstanceId);

        List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        final WorkflowTask companyReviewTask = tasks.get(0);
        Map<QName, Serializable> taskProperties = assertCompanyReviewTaskProperties(cdlNodeRef, companyReviewTask);

        companyReview(companyReviewTask, LyseWorkflowModel.CompanyReviewOutcome.REJECTED.getValue(), "This is a rejection comment", taskProperties);

        _authenticationComponent.setCurrentUser(contractorUser);
        // After a rejection, the confirmation task is offered to the contractor as a pooled task,
        // not an assigned one.
        tasks = workflowService.getPooledTasks(contractorUser);
        assertEquals(1, tasks.size());
        final WorkflowTask confirmOutcomeUserTask = tasks.get(0);
        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(confirmOutcomeUserTask.getId(), null);
                return null;
            }
        }, false, true);

        assertProcessEnded(workflowInstanceId);

        assertPropertyEquals(cdlNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, REJECTED.getValue());

        // A page of at most 10 comments; the decision comment is expected to be the first one.
        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(cdlNodeRef, pagingRequest);
        List<NodeRef> page = comments.getPage();

        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();
        // The comment is prefixed with the item's revision number from createCdl ("A"), the step
        // name and "Decision", and the text is wrapped in a paragraph tag.
        assertEquals("(Rev. A, Company Review, Decision): <p>This is a rejection comment</p>", comment);

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowInstanceId);

        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Approval with comments: one discusser contributes, the company reviewer approves with a
     * comment, and the contractor confirms. The attachment count grows 1, 2, 3, one file from each
     * of the three tasks.
     */
    @Test
    public void testApproveWithComment() throws Exception {

        // Starts as the company user; the interface reviewer's task is never ended in this test.
        _authenticationComponent.setCurrentUser(companyUser);

        final NodeRef cdlNodeRef = createCdl(true, true);
        final String workflowInstanceId = start(cdlNodeRef);

        assertPropertyEquals(cdlNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, workflowInstanceId);
        assertDiscusserTasks();

        _authenticationComponent.setCurrentUser(companyDiscusserUser);

        List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        final WorkflowTask companyDiscusserTask = tasks.get(0);
        assertEquals("lysewf:cdlCompanyDiscussionUserTask", companyDiscusserTask.getName());
        Map<QName, Serializable> taskProperties = companyDiscusserTask.getProperties();
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        updateTask(companyDiscusserTask, taskProperties);


        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(companyDiscusserTask.getId(), null);
                return null;
            }
        }, false, true);

        Collection<NodeRef> dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(1, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        final WorkflowTask companyReviewTask = tasks.get(0);
        taskProperties = assertCompanyReviewTaskProperties(cdlNodeRef, companyReviewTask);
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // APPROVED_WITH_COMMENTS, unlike plain approval, sends a confirmation task to the
        // contractor before the process ends.
        companyReview(companyReviewTask, LyseWorkflowModel.CompanyReviewOutcome.APPROVED_WITH_COMMENTS.getValue(), "This is an approval comment", taskProperties);

        dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = workflowService.getPooledTasks(contractorUser);
        assertEquals(1, tasks.size());
        WorkflowTask confirmOutcomeUserTask = tasks.get(0);
        assertEquals("lysewf:cdlConfirmOutcomeUserTask", confirmOutcomeUserTask.getName());
        taskProperties = confirmOutcomeUserTask.getProperties();
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), SiteService.DOCUMENT_LIBRARY), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // updateTask returns the saved task, which takes the place of the earlier local copy.
        confirmOutcomeUserTask = updateTask(confirmOutcomeUserTask, taskProperties);

        // The variable was reassigned above, so a final copy is needed for the anonymous callback
        // to capture it.
        final WorkflowTask finalConfirmOutcomeUserTask = confirmOutcomeUserTask;
        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(finalConfirmOutcomeUserTask.getId(), null);
                return null;
            }
        }, false, true);

        // Attachments from the discusser, the company reviewer and the contractor's confirmation:
        // 3 in total.
        dlAttachments = getTargetNodes(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        assertEquals(3, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        assertProcessEnded(workflowInstanceId);

        // The item's status follows the review outcome and stays APPROVED_WITH_COMMENTS after the
        // process ends.
        assertEquals(LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue(), (String) _nodeService.getProperty(cdlNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));

        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(cdlNodeRef, pagingRequest);
        List<NodeRef> page = comments.getPage();

        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();
        assertEquals("(Rev. A, Company Review, Decision): <p>This is an approval comment</p>", comment);

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowInstanceId);
    }


    @Override
    protected void cleanUp() {
        deleteUser(siteManagerUser);
        deleteUser(contractorUser);
        deleteUser(companyUser);
        deleteUser(companyDiscusserUser);
        deleteUser(companyDiscusserUser2);
        deleteUser(interfaceReviewerUser);
    }

    /**
     * Starts a workflow through the inherited startWorkflow helper, reads the workflow id from the
     * returned JSON, then checks that deleting the item is refused.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(companyUser);

        final NodeRef datalistItemNodeRef = createCdl(true, true);

        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        assertNotNull(jsonResult);
        assertNotNull(jsonResult.get("workflows"));
        // The "workflows" value is parsed again as a JSON array, and exactly one started workflow
        // is expected.
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        assertEquals(1, jsonWorkflows.length());

        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        assertNotNull(jsonWorkflow);
        final String workflowId = jsonWorkflow.getString("workflowId");
        assertNotNull("Workflow ID is empty", workflowId);

        // Deletion is tried as the system user, so the refusal depends on the running workflow and
        // not on permissions.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());

        // fail() throws an AssertionError, which is not an AlfrescoRuntimeException, so a delete
        // that goes through is not swallowed by the catch below.
        try {
            _nodeService.deleteNode(datalistItemNodeRef);
            fail("Deleting a datalist item with an ongoing workflow should not be allowed");
        } catch (AlfrescoRuntimeException e) {
            // Only the message text tells this refusal apart from other runtime errors.
            assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }
    }
}
