/*
 * Integration test that drives the civil technical query workflow through a repository reached by
 * the Alfresco SDK test runner. Before every test it creates fresh company and engineering users,
 * each with its own group and site role. A private project site is kept in a static field and
 * shared by the tests. The tests check the site's category tree, a full round trip of a technical
 * query datalist item (clarification, reply, a second clarification, then close), and a delete of
 * an item whose workflow is still running. Private helpers create items inside write transactions,
 * start the workflow, and compare task properties and attachment placement against the datalist
 * item node.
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

/**
 * Runs through the SDK's remote test runner, so every service call below acts on a live
 * repository; state left by one test (the shared site, the categories) is visible to the next.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilTechnicalQueryWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    private static final String WORKFLOW_NAME = "activiti$lyseCivilTechnicalQueryProcess";
    /**
     * Seed values written onto every new technical query item; the assertions then read them back
     * from the node rather than comparing against these constants directly.
     */
    private static final String tqType = "Type";
    private static final String tqHeading = "This is the heading";
    private static final String tqQuery = "Here is my query";
    private static final String tqReference = "TQ-001";
    /**
     * Computed once when the class loads, so every item in a run gets the same due date: a class
     * loaded on day D gives D plus 30 days, time of day included.
     */
    private static final Date tqDueDate = DateUtils.addDays(new Date(), 30);
    /**
     * Static, so the site created during the first setup survives into the later tests, while the
     * user and group fields below are rebuilt for each test.
     */
    private static SiteInfo site;
    private String companyUser;
    private String engineeringUser;
    private NodeRef companyUserNodeRef;
    private NodeRef engineeringUserNodeRef;
    private NodeRef companyGroupNodeRef;
    private NodeRef engineeringGroupNodeRef;
    /**
     * Decides whether the one-time site creation in the per-test setup still has to run.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(CivilTechnicalQueryWorkflowIntegrationTest.class);

    /**
     * Runs before every test despite its name: users and groups are always new, but the site is
     * created only while the helper reports the class as not yet initialized.
     */
    @Before
    public void beforeClassSetup() {
        // Setup runs as admin because creating users, groups and sites and changing site roles all
        // need those rights.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // create users
        companyUser = "companyUser" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);
        engineeringUser = "engineeringUser" + System.currentTimeMillis();
        engineeringUserNodeRef = createUser(engineeringUser);

        // create groups
        String engineeringGroup = _authorityService.createAuthority(AuthorityType.GROUP, "engineeringGroup" + System.currentTimeMillis());
        Assert.assertNotNull(engineeringGroup);
        _authorityService.addAuthority(engineeringGroup, engineeringUser);
        engineeringGroupNodeRef = _authorityService.getAuthorityNodeRef(engineeringGroup);

        String companyGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyGroup" + System.currentTimeMillis());
        Assert.assertNotNull(companyGroup);
        _authorityService.addAuthority(companyGroup, companyUser);
        companyGroupNodeRef = _authorityService.getAuthorityNodeRef(companyGroup);

        // The site is assigned only on this branch; every later line uses site, so the shared
        // static value must already exist when the branch is skipped.
        if (!initClassHelper.isClassInitialzed()) {
            // create project
            site = createSite("civil-site", "civilSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(site);

            initClassHelper.disableNotNeededInBeforeClass();
        }

        // add engineering user to engineering site role
        _authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteEngineering"), engineeringUser);
        // add company rep to company rep site role
        _authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep"), companyUser);

        // Both users also get plain contributor membership on top of their custom role groups.
        setSiteMembership(site.getShortName(), companyUser, "SiteContributor");
        setSiteMembership(site.getShortName(), engineeringUser, "SiteContributor");
    }

    /**
     * Removes the two users created by the latest setup; the groups are not deleted here.
     */
    @Override
    protected void cleanUp() {
        // delete users
        deleteUser(companyUser);
        deleteUser(engineeringUser);
    }

    @Override
    protected void cleanUserAndSite() {
        if (_authenticationService.authenticationExists(companyUser)) {
            getServiceRegistry().getAuthenticationService().deleteAuthentication(companyUser);
        }
        if (_authenticationService.authenticationExists(engineeringUser)) {
            getServiceRegistry().getAuthenticationService().deleteAuthentication(engineeringUser);
        }
    }

    @Test
    public void testTechnicalQueryCategories() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        NodeRef lyseRootCategory = getCategory("Lyse");

        Assert.assertNotNull(lyseRootCategory);
        NodeRef projectRoot = _nodeService.getChildByName(lyseRootCategory, ContentModel.ASSOC_SUBCATEGORIES, "Prosjekt");
        Assert.assertNotNull(projectRoot);
        NodeRef civilSiteCategoryRoot = _nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, site.getShortName());
        Assert.assertNotNull(civilSiteCategoryRoot);

        Assert.assertNotNull("Civil site category root not found", civilSiteCategoryRoot);
        // Collects the names of all direct subcategories with a match-all pattern; they are logged
        // so a failure shows what was actually found.
        Collection<ChildAssociationRef> civilSiteCategories = _nodeService.getChildAssocs(civilSiteCategoryRoot, ContentModel.ASSOC_SUBCATEGORIES, RegexQNamePattern.MATCH_ALL);
        List<String> civilCategoryNames = new ArrayList<>();
        for (ChildAssociationRef childAssoc : civilSiteCategories) {
            String categoryName = (String) _nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME);
            logger.info("Category: " + categoryName);
            civilCategoryNames.add(categoryName);
        }
        Assert.assertTrue(civilCategoryNames.contains("TechnicalQuery-type"));
    }

    @Test
    public void testTechnicalQuery() {
        _authenticationComponent.setCurrentUser(engineeringUser);

        // given that the user creates a new technical query with status FOR_CLARIFICATION
        NodeRef technicalQueryNodeRef = createDatalistItem();
        // Makes the company user responsible before the start, and the test then expects that user
        // to receive the first pooled task.
        _nodeService.createAssociation(technicalQueryNodeRef, companyUserNodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS);

        // when the user starts the civil technical query workflow
        String workflowInstanceId = start(technicalQueryNodeRef);

        // then
        // the workflow ID should be set on the datalist item
        String workflowId = (String) _nodeService.getProperty(technicalQueryNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // The id returned by the start call has to match the one stored on the item, which ties
        // the item to its running process.
        Assert.assertEquals(workflowInstanceId, workflowId);

        Assert.assertNotNull(lyseNodeUtils);
        // The start is expected to have recorded the starting user, here the engineering user,
        // through the initiator association.
        Collection<NodeRef> initiatorUsers = lyseNodeUtils.getTargetNodes(technicalQueryNodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS);
        Assert.assertNotNull(initiatorUsers);
        Assert.assertTrue("Initiator user was not set!", initiatorUsers.size() > 0);
        Assert.assertTrue("Initiator user was not set to expected user!", initiatorUsers.contains(engineeringUserNodeRef));

        // when executing task forClarification (as an authenticated interface user)
        _authenticationComponent.setCurrentUser(companyUser);
        // Exactly one pooled task is expected for the responsible company user, and it has to be
        // the clarification task.
        List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask forClarificationTask = tasks.get(0);
        Assert.assertEquals("lysewf:civilTqForClarificationUserTask", forClarificationTask.getName());

        // the status is now FOR_CLARIFICATION
        Assert.assertEquals(LyseModel.CivilTechnicalQueryStatus.FOR_CLARIFICATION.getValue(), _nodeService.getProperty(technicalQueryNodeRef, LyseModel.PROP_CIVIL_TQ_STATUS));

        // and all the main TQ data should be on the tasks
        Map<QName, Serializable> taskProperties = forClarificationTask.getProperties();
        assertTaskProperties(technicalQueryNodeRef, forClarificationTask, taskProperties);
        // The query's own due date must also appear as the task's standard workflow due date, so
        // both keys hold the same value.
        Assert.assertEquals(taskProperties.get(LyseModel.PROP_CIVIL_TQ_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));

        // when adding an attachment
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // and executing the outcome REPLY
        transitionWithOutcome(forClarificationTask, LyseWorkflowModel.PROP_CIVIL_TQ_FOR_CLARIFICATION_OUTCOME, LyseWorkflowModel.CivilTqForClarificationUserTaskOutcome.REPLY.getValue());

        // then the consider reply task should have been created
        _authenticationComponent.setCurrentUser(engineeringUser);
        // After the reply, the next task goes to the engineering user's pool.
        tasks = workflowService.getPooledTasks(engineeringUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask considerReplyTask = tasks.get(0);
        Assert.assertEquals("lysewf:civilTqConsiderReplyUserTask", considerReplyTask.getName());
        taskProperties = considerReplyTask.getProperties();

        // and the owner of the first task should have been set and be able to view all the TQ data
        assertTaskProperties(technicalQueryNodeRef, considerReplyTask, taskProperties);
        // and the attachment should have been added to the TQ
        assertAttachmentAssociatedToDatalist(technicalQueryNodeRef, "Technical queries", attachment);

        // when attaching another file and executing the FOR_CLARIFICATION outcome
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // (modify the due date)
        Date newDueDate = new Date();
        // Only the local property map changes here; the new date reaches the task through the
        // update call below.
        taskProperties.put(LyseModel.PROP_CIVIL_TQ_DUE_DATE, newDueDate);

        // update the task properties and swap the responsible user from the company user to the engineering user
        considerReplyTask = workflowService.updateTask(considerReplyTask.getId(), taskProperties,
                Collections.singletonMap(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS, Collections.singletonList(engineeringUserNodeRef)),
                Collections.singletonMap(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS, Collections.singletonList(companyUserNodeRef)));

        transitionWithOutcome(considerReplyTask, LyseWorkflowModel.PROP_CIVIL_TQ_CONSIDER_REPLY_OUTCOME,
                LyseWorkflowModel.CivilTqConsiderReplyUserTaskOutcome.FOR_CLARIFICATION.getValue());

        // then...
        // the company user should no longer have any pooled tasks
        _authenticationComponent.setCurrentUser(companyUser);
        // With the responsible users swapped, the company user is expected to have no pooled task
        // left.
        tasks = workflowService.getPooledTasks(companyUser);
        Assert.assertEquals(0, tasks.size());

        // when looking at the second task
        _authenticationComponent.setCurrentUser(engineeringUser);
        tasks = workflowService.getPooledTasks(engineeringUser);
        Assert.assertEquals(1, tasks.size());
        forClarificationTask = tasks.get(0);
        Assert.assertEquals("lysewf:civilTqForClarificationUserTask", forClarificationTask.getName());
        Assert.assertEquals(LyseModel.CivilTechnicalQueryStatus.FOR_CLARIFICATION.getValue(), _nodeService.getProperty(technicalQueryNodeRef, LyseModel.PROP_CIVIL_TQ_STATUS));
        taskProperties = forClarificationTask.getProperties();
        // The due date set before the transition has to come back on the new clarification task,
        // so task data flows back into the next task.
        Assert.assertEquals(newDueDate, taskProperties.get(LyseModel.PROP_CIVIL_TQ_DUE_DATE));
        // then it should contain all the same data
        assertTaskProperties(technicalQueryNodeRef, forClarificationTask, taskProperties);
        Assert.assertEquals(taskProperties.get(LyseModel.PROP_CIVIL_TQ_DUE_DATE), taskProperties.get(WorkflowModel.PROP_DUE_DATE));

        assertAttachmentAssociatedToDatalist(technicalQueryNodeRef, "Technical queries", attachment);

        // when attaching another file and executing the REPLY outcome
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        transitionWithOutcome(forClarificationTask, LyseWorkflowModel.PROP_CIVIL_TQ_FOR_CLARIFICATION_OUTCOME, LyseWorkflowModel.CivilTqForClarificationUserTaskOutcome.REPLY.getValue());

        // then the consider reply task should have been created and the owner of the first task should be the one who started the workflow
        _authenticationComponent.setCurrentUser(engineeringUser);
        tasks = workflowService.getPooledTasks(engineeringUser);
        Assert.assertEquals(1, tasks.size());
        considerReplyTask = tasks.get(0);
        Assert.assertEquals("lysewf:civilTqConsiderReplyUserTask", considerReplyTask.getName());
        taskProperties = considerReplyTask.getProperties();
        // and the task should contain all the proper TQ data
        assertTaskProperties(technicalQueryNodeRef, considerReplyTask, taskProperties);
        // and the attachment should have been added to the TQ
        assertAttachmentAssociatedToDatalist(technicalQueryNodeRef, "Technical queries", attachment);

        // when attaching a new file and executing the CLOSE outcome
        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // The conclusion text is checked on the item after closing; before this point both the
        // node and the tasks have no conclusion, so the equality check in the helper compares two
        // nulls.
        String conclusion = "OK great! Then we conclude that this TQ can be closed.";
        taskProperties.put(LyseModel.PROP_CIVIL_TQ_CONCLUSION, conclusion);
        transitionWithOutcome(considerReplyTask, LyseWorkflowModel.PROP_CIVIL_TQ_CONSIDER_REPLY_OUTCOME, LyseWorkflowModel.CivilTqConsiderReplyUserTaskOutcome.CLOSE.getValue());

        // then the attachment should have been added to the TQ and the conclusion and status should be set on the TQ node
        assertAttachmentAssociatedToDatalist(technicalQueryNodeRef, "Technical queries", attachment);
        Assert.assertEquals(conclusion, _nodeService.getProperty(technicalQueryNodeRef, LyseModel.PROP_CIVIL_TQ_CONCLUSION));

        // no pooled tasks should exist
        tasks = workflowService.getPooledTasks(engineeringUser);
        Assert.assertEquals(0, tasks.size());

        tasks = workflowService.getPooledTasks(companyUser);
        Assert.assertEquals(0, tasks.size());

        // the process instance should have ended
        assertProcessEnded(workflowInstanceId);
        // the workflow ID should not be set
        workflowId = (String) _nodeService.getProperty(technicalQueryNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNull(workflowId);
        Assert.assertEquals(LyseModel.CivilTechnicalQueryStatus.CLOSED.getValue(), _nodeService.getProperty(technicalQueryNodeRef, LyseModel.PROP_CIVIL_TQ_STATUS));
    }

    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(engineeringUser);

        // given that the user creates a new technical query with status FOR_CLARIFICATION
        NodeRef datalistItemNodeRef = createDatalistItem();
        _nodeService.createAssociation(datalistItemNodeRef, companyUserNodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS);

        // Uses a different start helper than the other test; its result map holds a workflows
        // entry whose text form parses as a JSON array with one object carrying workflowId.
        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));

        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        Assert.assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);

        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);

        // The catch only checks the message text; after it the item is deleted again and its
        // absence is asserted.
        try {
            deleteNode(datalistItemNodeRef);
        } catch (AlfrescoRuntimeException e) {
            // then we should receive an exception
            Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        // when trying to delete the datalist item again it should be deleted
        deleteNode(datalistItemNodeRef);
        Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
    }

    /**
     * Every technical query property read from the item node must equal the same key in the task
     * map; properties missing on both sides compare as null and pass.
     */
    private void assertTaskProperties(NodeRef nodeRef, WorkflowTask task, Map<QName, Serializable> taskProperties) {
        logger.info("Task properties: " + taskProperties.keySet());
        // The related-item link is read from the task itself, not from the passed map, which the
        // caller may have changed locally.
        Assert.assertEquals(nodeRef, task.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_TYPE), taskProperties.get(LyseModel.PROP_CIVIL_TQ_TYPE));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_HEADING), taskProperties.get(LyseModel.PROP_CIVIL_TQ_HEADING));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_DUE_DATE), taskProperties.get(LyseModel.PROP_CIVIL_TQ_DUE_DATE));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_QUERY), taskProperties.get(LyseModel.PROP_CIVIL_TQ_QUERY));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_CONCLUSION), taskProperties.get(LyseModel.PROP_CIVIL_TQ_CONCLUSION));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_REFERENCE), taskProperties.get(LyseModel.PROP_CIVIL_TQ_REFERENCE));
        Assert.assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_STATUS), taskProperties.get(LyseModel.PROP_CIVIL_TQ_STATUS));
    }

    /**
     * Expects the attachment to be a target of the item's attachment association and to be filed
     * two levels down: its parent folder is named after the item's datalist id, and that folder's
     * parent is named after the list. For id X in Technical queries the path ends in Technical
     * queries/X/attachment.
     */
    private void assertAttachmentAssociatedToDatalist(NodeRef datalistItem, String attachmentFolderName, NodeRef attachment) {
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(datalistItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertTrue(dlAttachments.size() > 0);
        Assert.assertTrue(dlAttachments.contains(attachment));
        Serializable datalistId = _nodeService.getProperty(datalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        // The id is compared as text because the folder name is a string, while the property is
        // read only as a Serializable.
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals(attachmentFolderName, _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
    }

    /**
     * Fails at once if the site has no data list container, and then finds the Technical queries
     * list inside it.
     */
    private NodeRef createDatalistItem() {
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef technicalQueriesDatalist = projectService.getDataListByName(datalistContainer, "Technical queries");
        Assert.assertNotNull("Named data list does not exist: Technical queries", technicalQueriesDatalist);
        return createDatalistItem(technicalQueriesDatalist);
    }

    /**
     * Builds the item inside a retrying transaction started as new and writable, so the node is
     * committed before the caller starts a workflow on it.
     */
    private NodeRef createDatalistItem(final NodeRef datalistNodeRef) {
        // Created outside the callback, so a retry reuses the same map; every retry puts the same
        // five keys again, so the map ends up unchanged.
        final PropertyMap properties = new PropertyMap();
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_CIVIL_TQ_TYPE, tqType);
                properties.put(LyseModel.PROP_CIVIL_TQ_HEADING, tqHeading);
                properties.put(LyseModel.PROP_CIVIL_TQ_QUERY, tqQuery);
                properties.put(LyseModel.PROP_CIVIL_TQ_DUE_DATE, tqDueDate);
                properties.put(LyseModel.PROP_CIVIL_TQ_REFERENCE, tqReference);

                // The child association name is a fresh GUID, so items never clash by name inside
                // the list.
                NodeRef datalistItemNodeRef = _nodeService.createNode(datalistNodeRef,
                        ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()),
                        LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES,
                        properties).getChildRef();

                // Every new item starts with one document from the library already linked as an
                // attachment, which is why the attachment checks test membership and not an exact
                // count.
                NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
                Assert.assertNotNull(attachment);
                _nodeService.createAssociation(datalistItemNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
                return datalistItemNodeRef;
            }
        }, false, true);
    }

    /**
     * Starts the workflow in its own new writable transaction and returns the workflow instance
     * id, which the caller compares with the id stored on the item.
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
