/*
 * Drives the RUI review workflow end to end against a live repository: each test creates an RUI
 * datalist item in one shared private site, starts its workflow, then switches the current user to
 * check who sees pooled or assigned tasks and what the task and the item carry at each step.
 * One-time setup in the @Before method creates the site, four users and two groups and keeps them
 * in static fields, so later tests reuse them. testRUI walks for-action, for-closing, return,
 * for-action again and close, checking review status, mirrored task properties, attachment
 * placement and comments. The other tests cover refusing to delete an item with a running
 * workflow, and direct assignment when no responsible group is linked.
 */
package no.quanolia.alfresco.repo.it.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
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
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Together with the runner below, the test methods execute inside the repository at the given
 * endpoint, so the injected services act on real nodes, users and workflows.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class RuiWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    private static final String WORKFLOW_NAME = "activiti$lyseReviewRUI";

    /**
     * Static because JUnit builds a new test instance for each test method while the setup runs
     * only once; every test creates its items in this one site.
     */
    private static SiteInfo site;
    private static String principalEnterpriseUser;
    private static String fieldResponsibleUser;
    /**
     * Never linked directly to an item; this user reaches tasks only as a member of the
     * responsible group, which createRuiItem links to each item.
     */
    private static String fieldResponsibleUserInGroup;
    /**
     * Member of the contractor group, which createRuiItem links as contractor and observed-by; in
     * testRUI it only gets a pooled task after the closing step names it as responsible user.
     */
    private static String contractorCommUser;

    private static NodeRef principalEnterpriseUserNodeRef;
    private static NodeRef fieldResponsibleUserNodeRef;
    private static NodeRef contractorCommUserNodeRef;

    private static NodeRef responsibleGroupNodeRef;
    private static NodeRef contractorGroupNodeRef;
    private static NodeRef fieldResponsibleUserInGroupNodeRef;
    private static NodeRef principalEnterpriseGroupNodeRef;

    private static final InitClassHelper initClassHelper = new InitClassHelper(RuiWorkflowIntegrationTest.class);

    /**
     * Runs before every test: it switches to admin so setup has full rights, does the shared setup
     * only while initClassHelper reports the class as not initialized, then clears the security
     * context so each test must pick its own user.
     */
    @Before
    public void beforeClassSetup() {
        // Reset current user if previous test changed user
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        if (!initClassHelper.isClassInitialzed()) {

            // The timestamp suffixes keep site, user and group names unique between runs against
            // the same repository.
            site = createSite("hse-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(site);

            // Alle test user
            principalEnterpriseUser = "principalEnterpriseUser" + System.currentTimeMillis();
            principalEnterpriseUserNodeRef = createUser(principalEnterpriseUser);
            fieldResponsibleUser = "fieldResponsibleUser" + System.currentTimeMillis();
            fieldResponsibleUserNodeRef = createUser(fieldResponsibleUser);
            fieldResponsibleUserInGroup = "fieldResponsibleUserInGroup" + System.currentTimeMillis();
            fieldResponsibleUserInGroupNodeRef = createUser(fieldResponsibleUserInGroup);
            contractorCommUser = "contractorComm" + System.currentTimeMillis();
            contractorCommUserNodeRef = createUser(contractorCommUser);

            /*
            create userGroups and add user to group.
            */
            String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
            Assert.assertNotNull(contractorGroup);
            // contractorCommUser is the only member of this group, so a task pooled to the group
            // reaches exactly this test user.
            _authorityService.addAuthority(contractorGroup, contractorCommUser);
            contractorGroupNodeRef = _authorityService.getAuthorityNodeRef(contractorGroup);

            String responsibleGroup = _authorityService.createAuthority(AuthorityType.GROUP, "responsibleGroup" + System.currentTimeMillis());
            Assert.assertNotNull(responsibleGroup);
            // Membership here is what lets fieldResponsibleUserInGroup see the for-action task
            // through the item's responsible-group association.
            _authorityService.addAuthority(responsibleGroup, fieldResponsibleUserInGroup);
            responsibleGroupNodeRef = _authorityService.getAuthorityNodeRef(responsibleGroup);

            // Set principalEnterpriseUser as HSEPrincipalEnterprise
            _authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteHSEPrincipalEnterprise"), principalEnterpriseUser);


            //Add all test users as Site Contributors
            setSiteMembership(site.getShortName(), principalEnterpriseUser, "SiteContributor");
            setSiteMembership(site.getShortName(), fieldResponsibleUser, "SiteContributor");
            setSiteMembership(site.getShortName(), fieldResponsibleUserInGroup, "SiteContributor");
            setSiteMembership(site.getShortName(), contractorCommUser, "SiteContributor");

            // Reached only after every step and assertion above succeeded; if one throws, the flag
            // stays unset and the next test repeats the setup.
            initClassHelper.disableNotNeededInBeforeClass();
        }

        // Remove current user from security context
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Starts the item's workflow inside a new, writable retrying transaction, so the start is
     * committed before the test reads tasks, and returns the workflow instance ID from
     * lyseWorkflowService.
     */
    private String start(final NodeRef nodeRef) {

        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(nodeRef);
            }
        }, false, true);

    }

    @Test
    public void testRUI() {

        // The item is created and its workflow started as principalEnterpriseUser; the returned
        // instance ID must match the workflow ID the start wrote onto the item.
        _authenticationComponent.setCurrentUser(principalEnterpriseUser);
        NodeRef ruiNodeRef = createRui();
        String workflowInstanceId = start(ruiNodeRef);

        String workflowId = (String) _nodeService.getProperty(ruiNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertEquals(workflowInstanceId, workflowId);


        //Get Pooled tasks for users
        _authenticationComponent.setCurrentUser(fieldResponsibleUser);
        // At the for-action step the task is pooled: both the directly linked user and the
        // responsible-group member see one task, the other two users see none.
        List<WorkflowTask> tasks = workflowService.getPooledTasks(fieldResponsibleUser);
        List<WorkflowTask> tasks1 = workflowService.getPooledTasks(fieldResponsibleUserInGroup);
        List<WorkflowTask> noTasks = workflowService.getPooledTasks(principalEnterpriseUser);
        List<WorkflowTask> noTasks1 = workflowService.getPooledTasks(contractorCommUser);


        WorkflowTask forActionTask = tasks.get(0);
        Map<QName, Serializable> taskProperties = forActionTask.getProperties();

        Assert.assertEquals(1, tasks.size()); //One task
        Assert.assertEquals(1, tasks1.size()); //One task...
        Assert.assertEquals(0, noTasks.size()); //No tasks
        Assert.assertEquals(0, noTasks1.size()); //No tasks

        Assert.assertEquals("lysewf:ruiForActionUserTask", forActionTask.getName());
        Assert.assertEquals(LyseModel.RUIReviewStatus.FOR_ACTION.getValue(), (String) _nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS));

        // The new task must mirror the item's fields and point back to the item.
        assertTaskProperties(ruiNodeRef, forActionTask, taskProperties);

        // attachFile adds a document from the site's document library to the task's attachment
        // association; where it ends up is checked after the return step.
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        forActionTask.getProperties().put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, "changed action/measures");
        Assert.assertEquals("changed action/measures", taskProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));

        // Completing with FOR_CLOSING hands the item to the closing step, where only
        // principalEnterpriseUser gets a task.
        transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_RUI_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.RuiForActionUserTaskOutcome.FOR_CLOSING.getValue());


        //Loggin inn on principalenterprise user.
        _authenticationComponent.setCurrentUser(principalEnterpriseUser);
        tasks = workflowService.getPooledTasks(principalEnterpriseUser);
        noTasks = workflowService.getPooledTasks(contractorCommUser);
        noTasks1 = workflowService.getPooledTasks(fieldResponsibleUser);

        WorkflowTask forClosingTask = tasks.get(0);

        Assert.assertEquals("lysewf:ruiForClosingUserTask", forClosingTask.getName());
        Assert.assertEquals(LyseModel.RUIReviewStatus.FOR_CLOSING.getValue(), (String) _nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS));
        taskProperties = forClosingTask.getProperties();

        Assert.assertEquals(1, tasks.size()); //One task
        Assert.assertEquals(0, noTasks.size()); // No tasks
        Assert.assertEquals(0, noTasks1.size()); // No tasks


        assertTaskProperties(ruiNodeRef, forClosingTask, taskProperties);

        // Both the item and the new closing task must hold the notes edited on the for-action
        // task, proving the edit survived the transition.
        Assert.assertEquals("changed action/measures", _nodeService.getProperty(ruiNodeRef, LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
        Assert.assertEquals("changed action/measures", forClosingTask.getProperties().get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));

        // Before returning, the closing task changes the due date and swaps the responsible user
        // from fieldResponsibleUser to contractorCommUser; that swap is why the next for-action
        // round pools the task to contractorCommUser and the group member, and no longer to
        // fieldResponsibleUser.
        forClosingTask.getProperties().put(LyseModel.PROP_HSE_DUE_DATE, new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate());
        Assert.assertEquals(new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate(), taskProperties.get(LyseModel.PROP_HSE_DUE_DATE));

        forClosingTask.getProperties().put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, contractorCommUserNodeRef);
        Assert.assertEquals(contractorCommUserNodeRef, taskProperties.get(LyseModel.ASSOC_HSE_RESPONSIBLE_USER));

        // RETURN sends the item back to the for-action step instead of closing it.
        transitionWithOutcome(forClosingTask, LyseWorkflowModel.PROP_RUI_FOR_CLOSING_TASK_OUTCOME, LyseWorkflowModel.RuiForClosingUserTaskOutcome.RETURN.getValue());


        //Logging inn on contractor User..
        _authenticationComponent.setCurrentUser(contractorCommUser);
        tasks = workflowService.getPooledTasks(contractorCommUser);
        tasks1 = workflowService.getPooledTasks(fieldResponsibleUserInGroup);
        noTasks = workflowService.getPooledTasks(principalEnterpriseUser);
        noTasks1 = workflowService.getPooledTasks(fieldResponsibleUser);


        // The task is taken from the group member's list, and the same task object is later
        // completed as contractorCommUser.
        forActionTask = tasks1.get(0);
        taskProperties = forActionTask.getProperties();

        Assert.assertEquals(1, tasks.size()); //One task
        Assert.assertEquals(1, tasks1.size()); //One task...
        Assert.assertEquals(0, noTasks.size()); //No tasks
        Assert.assertEquals(0, noTasks1.size()); //No tasks

        Assert.assertEquals("lysewf:ruiForActionUserTask", forActionTask.getName());
        Assert.assertEquals(LyseModel.RUIReviewStatus.FOR_ACTION.getValue(), (String) _nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS));
        // After one round trip the item must carry an HSE status value.
        assertHseStatus(ruiNodeRef);
        assertTaskProperties(ruiNodeRef, forActionTask, taskProperties);

        // The attachment added through the task must now also be linked on the item itself.
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(ruiNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertTrue(dlAttachments.size() > 0);
        Assert.assertTrue(dlAttachments.contains(attachment));

        Serializable datalistId = _nodeService.getProperty(ruiNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);

        // The test expects the attachment to have been moved into a folder named after the item's
        // datalist ID, which in turn sits in a folder named RUI.
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("RUI", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // As contractorCommUser, posts an EXTERNAL comment on the item; the two null arguments are
        // left unset, and a non-null result counts as success.
        Assert.assertNotNull(lyseCommentService.postComment(new PostCommentParameter(ruiNodeRef, null, "Funny comment", CommentRestriction.EXTERNAL.toString(), null)));

        //Logging inn on external user.
        _authenticationComponent.setCurrentUser(contractorCommUser);
        // Completing as contractorCommUser, now the responsible user, sends the item to the
        // closing step a second time.
        transitionWithOutcome(forActionTask, LyseWorkflowModel.PROP_RUI_FOR_ACTION_TASK_OUTCOME, LyseWorkflowModel.RuiForActionUserTaskOutcome.FOR_CLOSING.getValue());

        _authenticationComponent.setCurrentUser(principalEnterpriseUser);
        tasks = workflowService.getPooledTasks(principalEnterpriseUser);
        noTasks = workflowService.getPooledTasks(contractorCommUser);
        noTasks1 = workflowService.getPooledTasks(fieldResponsibleUser);

        forClosingTask = tasks.get(0);
        taskProperties = forClosingTask.getProperties();

        Assert.assertEquals(1, tasks.size()); //One task
        Assert.assertEquals(0, noTasks.size()); // No tasks
        Assert.assertEquals(0, noTasks1.size()); // No tasks

        Assert.assertEquals("lysewf:ruiForClosingUserTask", forClosingTask.getName());
        Assert.assertEquals(LyseModel.RUIReviewStatus.FOR_CLOSING.getValue(), (String) _nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS));
        assertHseStatus(ruiNodeRef);
        assertTaskProperties(ruiNodeRef, forClosingTask, taskProperties);

        // Integer.MAX_VALUE as page size fetches every comment in one page; two are expected, and
        // the one posted above is read at index 1.
        PagingResults<NodeRef> dlComments = commentService.listComments(ruiNodeRef, new PagingRequest(Integer.MAX_VALUE));
        Assert.assertNotNull(dlComments);
        Assert.assertEquals(2, dlComments.getPage().size());

        NodeRef dlComment = dlComments.getPage().get(1);

        ContentReader reader = _contentService.getReader(dlComment, ContentModel.PROP_CONTENT);
        Assert.assertEquals("Funny comment", reader.getContentString());

        // CLOSE ends the process; afterwards the item must lose its workflow ID and show the
        // CLOSED review status.
        transitionWithOutcome(forClosingTask, LyseWorkflowModel.PROP_RUI_FOR_CLOSING_TASK_OUTCOME, LyseWorkflowModel.RuiForClosingUserTaskOutcome.CLOSE.getValue());

        assertProcessEnded(workflowInstanceId);

        //Workflow is ended. Workflow id has been removed
        workflowId = (String)_nodeService.getProperty(ruiNodeRef,LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNull(workflowId);
        Assert.assertEquals(LyseModel.RUIReviewStatus.CLOSED.getValue(), (String) _nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS));

    }

    /**
     * The first delete, while the workflow runs, is expected to be refused with the
     * ongoing-workflow message. If it succeeds instead, the test fails. The workflow is then
     * cancelled so the second delete can go through.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(principalEnterpriseUser);
        NodeRef ruiNodeRef = createRui();
        // The inherited startWorkflow returns a parsed response whose workflows entry is read as a
        // JSON array; a new item must yield exactly one workflow with an ID.
        Map<String, Object> jsonResult = super.startWorkflow(ruiNodeRef);

        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        Assert.assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject)jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);
        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);

        try {
            _nodeService.deleteNode(ruiNodeRef);
            Assert.fail("Datalist item was deleted while its workflow was still running");
        } catch (AlfrescoRuntimeException e){
            // The first delete must be refused with the ongoing-workflow message.
            Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        // The second delete is expected to succeed once the workflow has been cancelled.
        workflowService.cancelWorkflow(workflowId);
        // Uses the inherited deleteNode helper rather than calling the node service directly, then
        // confirms the node is gone.
        deleteNode(ruiNodeRef);
        Assert.assertFalse(_nodeService.exists(ruiNodeRef));
    }

    /**
     * With only a responsible user and no responsible group linked, the task must be assigned to
     * that user directly instead of being pooled.
     */
    @Test
    public void noPoolForOnlyOneUser() throws Exception {
        _authenticationComponent.setCurrentUser(principalEnterpriseUser);
        NodeRef ruiNodeRef = createRui();

        //remove group from node to ensure that it's only on UserNode...
        _nodeService.removeAssociation(ruiNodeRef,responsibleGroupNodeRef ,LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP );

        // Same response handling as testDeleteDatalistItem, without its checks; a missing
        // workflows entry would fail here with an exception.
        Map<String, Object> jsonResult = super.startWorkflow(ruiNodeRef);

        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        JSONObject jsonWorkflow = (JSONObject)jsonWorkflows.get(0);
        String workflowId = jsonWorkflow.getString("workflowId");

        _authenticationComponent.setCurrentUser(fieldResponsibleUser);
        // Reads the tasks of this one workflow as fieldResponsibleUser; exactly one is expected,
        // owned by fieldResponsibleUser.
        List<WorkflowTask> tasks = new ArrayList<>(lyseWorkflowService.getAssignedTasks(workflowId, false));

        Assert.assertEquals(1, tasks.size());
        Assert.assertEquals(fieldResponsibleUser, tasks.get(0).getProperties().get(ContentModel.PROP_OWNER));
    }


    /**
     * Only checks that some HSE status is set, not which one.
     */
    private void assertHseStatus(NodeRef nodeRef) {
        Assert.assertNotNull(_nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_STATUS));
    }

    /**
     * Compares eleven item properties with the same keys in taskProperties, plus the task's
     * related-datalist-item entry; a property missing on both sides still passes, since
     * assertEquals treats two nulls as equal.
     */
    private void assertTaskProperties(NodeRef ruiNodeRef, WorkflowTask task, Map<QName, Serializable> taskProperties) {
        Assert.assertEquals(ruiNodeRef, task.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_TYPE), taskProperties.get(LyseModel.PROP_RUI_TYPE));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE), taskProperties.get(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_AREA), taskProperties.get(LyseModel.PROP_RUI_AREA));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_HSE_DESCRIPTION), taskProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_CONSEQUENCE), taskProperties.get(LyseModel.PROP_RUI_CONSEQUENCE));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_SEVERITY), taskProperties.get(LyseModel.PROP_RUI_SEVERITY));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_REASON), taskProperties.get(LyseModel.PROP_RUI_REASON));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_IMMEDIATE_ACTION), taskProperties.get(LyseModel.PROP_RUI_IMMEDIATE_ACTION));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_RUI_INCIDENT_DATE), taskProperties.get(LyseModel.PROP_RUI_INCIDENT_DATE));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_HSE_ACTION_MEETING_NOTES), taskProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
        Assert.assertEquals(_nodeService.getProperty(ruiNodeRef, LyseModel.PROP_HSE_DUE_DATE), taskProperties.get(LyseModel.PROP_HSE_DUE_DATE));
    }

    /**
     * Fails the test if the site has lost its dataLists container, then finds the list named RUI
     * and creates one item in it.
     */
    private NodeRef createRui() {

        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef ruiList = projectService.getDataListByName(datalistContainer, "RUI");
        NodeRef ruiNodeRef = createRuiItem(ruiList);
        return ruiNodeRef;
    }

    /**
     * Builds a filled-in RUI item inside a new, writable retrying transaction so it is committed
     * before the workflow starts.
     */
    private NodeRef createRuiItem(final NodeRef ruiList) {

        final PropertyMap properties = new PropertyMap();

        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                // The map is filled inside the callback, so a retried callback overwrites the same
                // keys instead of adding new ones.
                properties.put(LyseModel.PROP_RUI_REVIEW_STATUS, LyseModel.RUIReviewStatus.NEW);
                properties.put(LyseModel.PROP_RUI_TYPE, "rui type1");
                properties.put(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE, new Date());
                properties.put(LyseModel.PROP_RUI_AREA, "rui area1");
                properties.put(LyseModel.PROP_HSE_DESCRIPTION, "rui description");
                properties.put(LyseModel.PROP_RUI_CONSEQUENCE, "rui consequence");
                properties.put(LyseModel.PROP_RUI_SEVERITY, "Very serious");
                properties.put(LyseModel.PROP_RUI_REASON, "rui reasons");
                properties.put(LyseModel.PROP_RUI_IMMEDIATE_ACTION, "rui reasons");
                properties.put(LyseModel.PROP_RUI_INCIDENT_DATE, new Date());
                properties.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, "rui reasons");
                properties.put(LyseModel.PROP_HSE_DUE_DATE, new Date());

                // A random GUID as child name keeps repeated item creation in the same list from
                // clashing.
                NodeRef ruiNodeRef = _nodeService.createNode(
                        ruiList,
                        ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()),
                        LyseDatalistModel.TYPE_RUI_LIST,
                        properties).getChildRef();

                // Each new item starts with one attachment of its own, a fresh document in the
                // site's document library.
                NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
                Assert.assertNotNull(attachment);
                _nodeService.createAssociation(ruiNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

                // fieldResponsibleUser plus responsibleGroup make the first for-action task pooled
                // to two users; noPoolForOnlyOneUser removes the group link to get a direct
                // assignment.
                _nodeService.createAssociation(ruiNodeRef, fieldResponsibleUserNodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
                _nodeService.createAssociation(ruiNodeRef, responsibleGroupNodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
                // The contractor group is linked both as contractor and as observed-by; neither
                // link alone gives contractorCommUser a task at the first for-action step.
                _nodeService.createAssociation(ruiNodeRef, contractorGroupNodeRef, LyseModel.ASSOC_RUI_CONTRACTOR);
                _nodeService.createAssociation(ruiNodeRef, contractorGroupNodeRef, LyseModel.ASSOC_RUI_OBSERVED_BY);

                return ruiNodeRef;

            }
        }, false, true);
    }
}
