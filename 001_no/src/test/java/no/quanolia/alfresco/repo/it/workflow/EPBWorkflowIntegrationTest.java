/*
 * Integration tests that drive a repository workflow over an EPB data list item, checking who
 * receives each pooled task, that task properties mirror the item's properties and are written
 * back to it, and how the item's review status and stored workflow id change. Setup creates one
 * private site, plus three users, each in a group of its own, and nests those groups in one site
 * role group. Every test creates an item linked to the three groups and starts the process in a
 * new transaction. It then switches the current user, reads that user's pooled tasks and completes
 * each task with an outcome. Static fields carry the setup results from one test method to the
 * next.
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
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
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
 * The test runner executes these tests inside an already running repository at the given endpoint,
 * not in the local JVM. The repository services used below therefore act on real, persistent data,
 * and nothing created here is rolled back.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class EPBWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Alfresco names a process definition as workflow engine id, a dollar sign, then the
     * definition key. getPooledTasks and assertProcessEnded only see instances started from this
     * definition through start and startWorkflow.
     */
    private static final String WORKFLOW_NAME         = "activiti$" + "lyseEmbeddedPartsAndBolts";
    /**
     * Static because JUnit builds a new instance for each test method, while the site, users and
     * groups are meant to be created by the first setup run only and reused by later tests.
     */
    static SiteInfo             site;
    static String               contractorUser;
    static String               supplierUser;
    static String               installationResponsibleUser;
    /**
     * Each group holds exactly one user. Tasks pooled to a group therefore show up in
     * getPooledTasks for that one user, which is why the tests can expect a task count of 1.
     */
    private static String       contractorGroup;
    private static String       supplierGroup;
    private static String       installationResponsibleGroup;
    /**
     * Group node refs are the targets of the three associations that createEpbItem puts on every
     * new item.
     */
    private static NodeRef      contractorGroupNodeRef;
    private static NodeRef      supplierGroupNodeRef;
    private static NodeRef      installationResponsibleGroupNodeRef;
    /**
     * Set during setup from createUser. No test method below reads them.
     */
    private static NodeRef      contractorUserNodeRef;
    private static NodeRef      supplierUserNodeRef;
    private static NodeRef      installationResponsibleUserNodeRef;

    /**
     * Built with this class so the helper can record whether setup already ran for this test
     * class. Because the field is static, that state outlives individual test instances.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(EPBWorkflowIntegrationTest.class);


    /**
     * Runs before every test, despite the method name. Only the guarded block is limited to the
     * first run.
     */
    @Before
    public void beforeClassSetup() {
        // The authority and site calls below need admin rights. The security context is cleared at
        // the end, so each test must set its own user.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        // Called before every test with this process definition. Each test expects exactly one
        // pooled task per step, so an open task left over from an earlier test for the same users
        // would break those counts.
        deleteWorkflows(WORKFLOW_NAME);

        // The guarded block runs only while the helper reports the class as not initialised. The
        // disableNotNeededInBeforeClass call at its end is the step that ends that state.
        if (!initClassHelper.isClassInitialzed()) {
            // The current time in milliseconds is appended to every site, user and group name.
            // Repeated runs against the same persistent repository then do not collide with
            // objects left from earlier runs.
            site = createSite("interface-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(site);
            contractorUser = "contractor" + System.currentTimeMillis();
            contractorUserNodeRef = createUser(contractorUser);
            supplierUser = "supplier" + System.currentTimeMillis();
            supplierUserNodeRef = createUser(supplierUser);
            installationResponsibleUser = "installationResponsible" + System.currentTimeMillis();
            installationResponsibleUserNodeRef = createUser(installationResponsibleUser);

            contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceContractor" + System.currentTimeMillis());
            _authorityService.addAuthority(contractorGroup, contractorUser);
            // getSiteRoleGroup returns the site's authority group for the named role. All three
            // new groups are nested in that same role group, so their members get the role's
            // access to the site.
            String interfaceGroupContainer = _siteService.getSiteRoleGroup(site.getShortName(), "siteInterfaceContractors");
            _authorityService.addAuthority(interfaceGroupContainer, contractorGroup);

            supplierGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceSupplier" + System.currentTimeMillis());
            _authorityService.addAuthority(supplierGroup, supplierUser);

            _authorityService.addAuthority(interfaceGroupContainer, supplierGroup);

            installationResponsibleGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceInstallationResponsible" + System.currentTimeMillis());
            _authorityService.addAuthority(installationResponsibleGroup, installationResponsibleUser);
            _authorityService.addAuthority(interfaceGroupContainer, installationResponsibleGroup);

            // Node refs are looked up only after the groups exist and have members. createEpbItem
            // needs them as association targets.
            supplierGroupNodeRef = _authorityService.getAuthorityNodeRef(supplierGroup);
            contractorGroupNodeRef = _authorityService.getAuthorityNodeRef(contractorGroup);
            installationResponsibleGroupNodeRef = _authorityService.getAuthorityNodeRef(installationResponsibleGroup);
            initClassHelper.disableNotNeededInBeforeClass();
        }
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Fails the test outright if the site has no "dataLists" container. Otherwise it finds the
     * data list by exact name through the project service and adds one new item to it. Each test
     * calls this under its own current user, and that user is the item's creator.
     */
    private NodeRef createEpb() {
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef epbList = projectService.getDataListByName(datalistContainer, "Embedded Parts and Bolts");

        NodeRef epbNodeRef = createEpbItem(epbList);
        return epbNodeRef;
    }

    /**
     * Creates an item in draft review status, with fixed text fields and two fixed, distinct
     * dates. The tests later compare the task due dates with those two dates.
     */
    private NodeRef createEpbItem(final NodeRef epbList) {

        // Declared outside the callback and filled inside it. If the transaction helper retries
        // the callback, the puts just overwrite the same keys with the same values, so a retry
        // still builds an identical property set.
        final PropertyMap properties = new PropertyMap();

        NodeRef epbNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DRAFT.getValue());
                properties.put(LyseModel.PROP_EPB_TYPE, "Embedded parts");
                properties.put(LyseModel.PROP_EPB_DESCRIPTION, "description");
                properties.put(LyseModel.PROP_EPB_INTERFACE_DRAW_NO, "interface draw no");
                properties.put(LyseModel.PROP_EPB_NUMBER, "epb number");
                properties.put(LyseModel.PROP_EPB_READY_FOR_INSTALLATION, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
                properties.put(LyseModel.PROP_EPB_READY_FOR_EMBEDDING, new DateTime(2014, 12, 24, 11, 0, 0, 0).toDate());
                properties.put(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA, "epb planned storage area");
                properties.put(LyseModel.PROP_EPB_STORAGE_AREA, "epb storage area");
                properties.put(LyseModel.PROP_EPB_CASTING_SECTION, "a");
                // Each child gets a random GUID as its association name, so sibling items never
                // clash on that name.
                NodeRef epbNodeRef = _nodeService.createNode(epbList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_EPB_LIST, properties).getChildRef();

                // These three associations point the item at the contractor, supplier and
                // installation responsible groups. Judging by which user receives each task later,
                // the workflow routes its tasks through these associations.
                _nodeService.createAssociation(epbNodeRef, contractorGroupNodeRef, LyseDatalistModel.ASSOC_EPB_CONTRACT);
                _nodeService.createAssociation(epbNodeRef, supplierGroupNodeRef, LyseDatalistModel.ASSOC_EPB_SUPPLIER);
                _nodeService.createAssociation(epbNodeRef, installationResponsibleGroupNodeRef, LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE);

                return epbNodeRef;
            }
        }, false, true);
        return epbNodeRef;
    }

    /**
     * Starts the process for the item in a new, writable transaction and returns the instance id.
     * The tests then expect the same id to be stored on the item under its workflow id property.
     */
    private String start(final NodeRef epbNodeRef) {
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {

            @Override
            public String execute() throws Throwable {

                return lyseWorkflowService.startWorkflow(epbNodeRef);
            }
        }, false, true);
    }


    /**
     * Walks the approve path: contractor agrees, contractor marks ready for installation,
     * installation responsible closes, contractor ends the last task. Afterwards no tasks remain,
     * the workflow id is gone from the item and its status is installation completed.
     */
    @Test
    public void testApprove() throws Exception {
        // Create epb item as supplier
        _authenticationComponent.setCurrentUser(supplierUser);
        // The item is created as the supplier, but the first task is then expected in the
        // contractor's pool.
        NodeRef ebpNodeRef = createEpb();
        // Start workflow
        String workflowInstanceId = start(ebpNodeRef);
        _authenticationComponent.setCurrentUser(contractorUser);

        String workflowId = (String) _nodeService.getProperty(ebpNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

        Assert.assertEquals(workflowInstanceId, workflowId);
        // The workflow is running and there's a tasks for the contractor civil user
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionContractorCivilUserTask = tasks.get(0);

        Assert.assertEquals("lysewf:epbToDiscussionContractorCivilUserTask", toDiscussionContractorCivilUserTask.getName());
        // The task refers back to the item through the related data list item association, and
        // that value is held among the task properties.
        Assert.assertEquals(ebpNodeRef, toDiscussionContractorCivilUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
        // Sanity test of task properties
        Map<QName, Serializable> taskProperties = toDiscussionContractorCivilUserTask.getProperties();
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_TYPE), taskProperties.get(LyseModel.PROP_EPB_TYPE));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_DESCRIPTION), taskProperties.get(LyseModel.PROP_EPB_DESCRIPTION));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_INTERFACE_DRAW_NO), taskProperties.get(LyseModel.PROP_EPB_INTERFACE_DRAW_NO));
        // Contractor drawing number is never set in createEpbItem. This check therefore expects
        // the task to mirror an unset value as well.
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO), taskProperties.get(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_NUMBER), taskProperties.get(LyseModel.PROP_EPB_NUMBER));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_INSTALLATION), taskProperties.get(LyseModel.PROP_EPB_READY_FOR_INSTALLATION));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_EMBEDDING), taskProperties.get(LyseModel.PROP_EPB_READY_FOR_EMBEDDING));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_PLANNED_STORAGE_AREA), taskProperties.get(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_STORAGE_AREA), taskProperties.get(LyseModel.PROP_EPB_STORAGE_AREA));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_CASTING_SECTION), taskProperties.get(LyseModel.PROP_EPB_CASTING_SECTION));

        // Attach a file to the task
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Make a change to the datalist item through the task and agree
        toDiscussionContractorCivilUserTask.getProperties().put(LyseModel.PROP_EPB_DESCRIPTION, "changed description");
        // The description edited in the task's property map on the line above is expected to reach
        // the item. The assertion after the next task lookup checks both the item and the next
        // task for it.
        transitionWithOutcome(toDiscussionContractorCivilUserTask, LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_CONTRACTOR_CIVIL_TASK_OUTCOME, LyseWorkflowModel.EpbToDiscussionContractorCivilUserTaskOutcome.AGREE.getValue());

        _authenticationComponent.setCurrentUser(contractorUser);

        tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask readyForInstallationUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:epbReadyForInstallationUserTask", readyForInstallationUserTask.getName());
        Assert.assertEquals("changed description", _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_DESCRIPTION));
        Assert.assertEquals("changed description", readyForInstallationUserTask.getProperties().get(LyseModel.PROP_EPB_DESCRIPTION));
        Date readyForInstallationDate = (Date) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_INSTALLATION);
        // The ready for installation task's due date is expected to equal the item's ready for
        // installation date.
        Assert.assertEquals(readyForInstallationDate, readyForInstallationUserTask.getProperties().get(WorkflowModel.PROP_DUE_DATE));
        // Change the ready for installation date
        readyForInstallationUserTask.getProperties().put(LyseModel.PROP_EPB_READY_FOR_INSTALLATION, new DateTime(2015, 11, 26, 11, 0, 0, 0).toDate());

        // Check the attached file
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(ebpNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Exactly one attachment is expected on the item, namely the file attached through the
        // first task. Attaching through the task therefore also links the file to the data list
        // item.
        Assert.assertEquals(1, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Check attachments subfolder
        Serializable datalistId = _nodeService.getProperty(ebpNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        // The attached file is expected to sit in a folder named after the item's data list item
        // id. That folder in turn sits in a folder with the fixed name checked next.
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));

        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("Embedded parts and bolts", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // Agreeing in the first task is expected to set the item's review status to agree.
        Assert.assertEquals(LyseModel.EpbReviewStatus.AGREE.getValue(), (String) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS));
        // Complete the ready for installation user task
        transitionWithOutcome(readyForInstallationUserTask, LyseWorkflowModel.PROP_EPB_READY_FOR_INSTALLATION_TASK_OUTCOME, LyseWorkflowModel.EpbReadyForInstallationUserTaskOutcome.READY_FOR_INSTALLATION.getValue());

        // The next task belongs to the installation responsible group, so the lookup switches to
        // that group's single member.
        _authenticationComponent.setCurrentUser(installationResponsibleUser);
        tasks = workflowService.getPooledTasks(installationResponsibleUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask installationCompleted = tasks.get(0);
        Assert.assertEquals("lysewf:epbInstallationCompletedUserTask", installationCompleted.getName());
        Date dueDate = (Date) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_INSTALLATION);
        // The date put into the previous task's property map is now expected on the item.
        // Completing the task therefore wrote it back.
        Assert.assertEquals(new DateTime(2015, 11, 26, 11, 0, 0, 0).toDate(), dueDate);
        Date readyForEmbedding = (Date) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_EMBEDDING);
        // The installation completed task's due date is expected to be the item's ready for
        // embedding date.
        Assert.assertEquals(readyForEmbedding, installationCompleted.getProperties().get(WorkflowModel.PROP_DUE_DATE));

        transitionWithOutcome(installationCompleted, LyseWorkflowModel.PROP_EPB_READY_FOR_INSTALLATION_TASK_OUTCOME, LyseWorkflowModel.EpbReadyForEmbeddingUserTaskOutcome.CLOSE.getValue());

        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask readyForEmbeddingUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:epbReadyForEmbeddingUserTask", readyForEmbeddingUserTask.getName());
        // Saves the task's current properties before ending it. Null for both association lists
        // means no associations are added or removed.
        workflowService.updateTask(readyForEmbeddingUserTask.getId(), readyForEmbeddingUserTask.getProperties(), null, null);

        // Ends the last task in a new, writable transaction. A null transition id makes the task
        // leave by its default transition.
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(readyForEmbeddingUserTask.getId(), null);
                return null;
            }
        }, false, true);
        assertProcessEnded(workflowInstanceId);
        // Assert workflow ID has been removed from node ref
        workflowId = (String) _nodeService.getProperty(ebpNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // The item's workflow id is expected to be cleared once the process ends.
        Assert.assertNull(workflowId);
        Assert.assertEquals(LyseModel.EpbReviewStatus.INSTALLATION_COMPLETED.getValue(), (String) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS));

        _authenticationComponent.setCurrentUser(supplierUser);

    }

    /**
     * Walks the path where the contractor edits the item and sends it to the supplier, and the
     * supplier agrees. The item should then reach the contractor's ready for installation task
     * with agree status and the supplier's new date.
     */
    @Test
    public void testReplyToSupplier() throws Exception {
        // Create epb item as supplier
        _authenticationComponent.setCurrentUser(supplierUser);
        NodeRef ebpNodeRef = createEpb();
        // Start workflow
        String workflowInstanceId = start(ebpNodeRef);
        _authenticationComponent.setCurrentUser(contractorUser);

        String workflowId = (String) _nodeService.getProperty(ebpNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

        Assert.assertEquals(workflowInstanceId, workflowId);
        // The workflow is running and there's a tasks for the contractor civil user
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionContractorCivilUserTask = tasks.get(0);

        Assert.assertEquals("lysewf:epbToDiscussionContractorCivilUserTask", toDiscussionContractorCivilUserTask.getName());
        Assert.assertEquals(ebpNodeRef, toDiscussionContractorCivilUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
        // Sanity test of task properties
        Map<QName, Serializable> taskProperties = toDiscussionContractorCivilUserTask.getProperties();
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_TYPE), taskProperties.get(LyseModel.PROP_EPB_TYPE));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_DESCRIPTION), taskProperties.get(LyseModel.PROP_EPB_DESCRIPTION));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_INTERFACE_DRAW_NO), taskProperties.get(LyseModel.PROP_EPB_INTERFACE_DRAW_NO));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO), taskProperties.get(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_NUMBER), taskProperties.get(LyseModel.PROP_EPB_NUMBER));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_INSTALLATION), taskProperties.get(LyseModel.PROP_EPB_READY_FOR_INSTALLATION));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_EMBEDDING), taskProperties.get(LyseModel.PROP_EPB_READY_FOR_EMBEDDING));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_PLANNED_STORAGE_AREA), taskProperties.get(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_STORAGE_AREA), taskProperties.get(LyseModel.PROP_EPB_STORAGE_AREA));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_CASTING_SECTION), taskProperties.get(LyseModel.PROP_EPB_CASTING_SECTION));

        // Make a change to the datalist item through the task and reply to supplier
        toDiscussionContractorCivilUserTask.getProperties().put(LyseModel.PROP_EPB_TYPE, "Installation bolts");
        // The type changed on the line above is expected on both the item and the supplier's task
        // once this transition completes.
        transitionWithOutcome(toDiscussionContractorCivilUserTask, LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_CONTRACTOR_CIVIL_TASK_OUTCOME, LyseWorkflowModel.EpbToDiscussionContractorCivilUserTaskOutcome.REPLY_TO_SUPPLIER.getValue());

        _authenticationComponent.setCurrentUser(supplierUser);

        tasks = workflowService.getPooledTasks(supplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionSupplierUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:epbToDiscussionSupplierUserTask", toDiscussionSupplierUserTask.getName());
        Assert.assertEquals("Installation bolts", _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_TYPE));
        Assert.assertEquals("Installation bolts", toDiscussionSupplierUserTask.getProperties().get(LyseModel.PROP_EPB_TYPE));
        // Change the ready for embedding date
        toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_EPB_READY_FOR_EMBEDDING, new DateTime(2016, 1, 26, 11, 0, 0, 0).toDate());

        // Sending the item to the supplier is expected to set its review status to discussion
        // supplier.
        Assert.assertEquals(LyseModel.EpbReviewStatus.DISCUSSION_SUPPLIER.getValue(), (String) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS));
        // Agree
        transitionWithOutcome(toDiscussionSupplierUserTask, LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME, LyseWorkflowModel.EpbToDiscussionSupplierUserTaskOutcome.AGREE.getValue());

        _authenticationComponent.setCurrentUser(contractorUser);

        tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask readyForInstallation = tasks.get(0);
        Assert.assertEquals("lysewf:epbReadyForInstallationUserTask", readyForInstallation.getName());

        // The ready for embedding date set in the supplier's task is expected on the item after
        // the supplier agrees.
        Date dueDate = (Date) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_EMBEDDING);
        Assert.assertEquals(LyseModel.EpbReviewStatus.AGREE.getValue(), (String) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS));
        Assert.assertEquals(new DateTime(2016, 1, 26, 11, 0, 0, 0).toDate(), dueDate);
        _authenticationComponent.setCurrentUser(supplierUser);

    }

    /**
     * Same opening as the reply-to-supplier test, but here the supplier replies to the contractor.
     * The process should loop back to a fresh contractor discussion task, and the supplier's date
     * change should still reach the item.
     */
    @Test
    public void testReplyToContractor() throws Exception {
        // Create epb item as supplier
        _authenticationComponent.setCurrentUser(supplierUser);
        NodeRef ebpNodeRef = createEpb();
        // Start workflow
        String workflowInstanceId = start(ebpNodeRef);
        _authenticationComponent.setCurrentUser(contractorUser);

        String workflowId = (String) _nodeService.getProperty(ebpNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);

        Assert.assertEquals(workflowInstanceId, workflowId);
        // The workflow is running and there's a tasks for the contractor civil user
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionContractorCivilUserTask = tasks.get(0);

        Assert.assertEquals("lysewf:epbToDiscussionContractorCivilUserTask", toDiscussionContractorCivilUserTask.getName());
        Assert.assertEquals(ebpNodeRef, toDiscussionContractorCivilUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
        // Sanity test of task properties
        Map<QName, Serializable> taskProperties = toDiscussionContractorCivilUserTask.getProperties();
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_TYPE), taskProperties.get(LyseModel.PROP_EPB_TYPE));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_DESCRIPTION), taskProperties.get(LyseModel.PROP_EPB_DESCRIPTION));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_INTERFACE_DRAW_NO), taskProperties.get(LyseModel.PROP_EPB_INTERFACE_DRAW_NO));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO), taskProperties.get(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_NUMBER), taskProperties.get(LyseModel.PROP_EPB_NUMBER));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_INSTALLATION), taskProperties.get(LyseModel.PROP_EPB_READY_FOR_INSTALLATION));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_EMBEDDING), taskProperties.get(LyseModel.PROP_EPB_READY_FOR_EMBEDDING));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_PLANNED_STORAGE_AREA), taskProperties.get(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_STORAGE_AREA), taskProperties.get(LyseModel.PROP_EPB_STORAGE_AREA));
        Assert.assertEquals(_nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_CASTING_SECTION), taskProperties.get(LyseModel.PROP_EPB_CASTING_SECTION));

        // Make a change to the datalist item through the task and reply to supplier
        toDiscussionContractorCivilUserTask.getProperties().put(LyseModel.PROP_EPB_TYPE, "Installation bolts");
        transitionWithOutcome(toDiscussionContractorCivilUserTask, LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_CONTRACTOR_CIVIL_TASK_OUTCOME, LyseWorkflowModel.EpbToDiscussionContractorCivilUserTaskOutcome.REPLY_TO_SUPPLIER.getValue());

        _authenticationComponent.setCurrentUser(supplierUser);

        tasks = workflowService.getPooledTasks(supplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionSupplierUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:epbToDiscussionSupplierUserTask", toDiscussionSupplierUserTask.getName());
        Assert.assertEquals("Installation bolts", _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_TYPE));
        Assert.assertEquals("Installation bolts", toDiscussionSupplierUserTask.getProperties().get(LyseModel.PROP_EPB_TYPE));
        // Change the ready for embedding date
        toDiscussionSupplierUserTask.getProperties().put(LyseModel.PROP_EPB_READY_FOR_EMBEDDING, new DateTime(2016, 1, 26, 11, 0, 0, 0).toDate());

        Assert.assertEquals(LyseModel.EpbReviewStatus.DISCUSSION_SUPPLIER.getValue(), (String) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS));
        // Reply to contractor
        transitionWithOutcome(toDiscussionSupplierUserTask, LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME, LyseWorkflowModel.EpbToDiscussionSupplierUserTaskOutcome.REPLY_TO_CONTRACTOR.getValue());

        _authenticationComponent.setCurrentUser(contractorUser);

        tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionContractorCivilUserTask2 = tasks.get(0);
        // Same task name as the first contractor task. Replying to the contractor sends the
        // process back to the discussion step.
        Assert.assertEquals("lysewf:epbToDiscussionContractorCivilUserTask", toDiscussionContractorCivilUserTask2.getName());

        Date dueDate = (Date) _nodeService.getProperty(ebpNodeRef, LyseModel.PROP_EPB_READY_FOR_EMBEDDING);
        Assert.assertEquals(new DateTime(2016, 1, 26, 11, 0, 0, 0).toDate(), dueDate);
        _authenticationComponent.setCurrentUser(supplierUser);

    }

    /**
     * Counts every task that belongs to the instance. An ended process is expected to have none
     * left.
     */
    @Override
    protected void assertProcessEnded(String workflowInstanceId) {
        WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
        // Null removes the active-state filter, so the query is not limited to active workflow
        // instances.
        taskQuery.setActive(null);
        // ProcessId = workflow instance id
        taskQuery.setProcessId(workflowInstanceId);
        List<WorkflowTask> allTasks = workflowService.queryTasks(taskQuery);
        Assert.assertNotNull(allTasks);
        Assert.assertEquals(0, allTasks.size());
    }

    /**
     * Starts the workflow through the JSON-returning startWorkflow helper instead of start. It
     * then checks that a delete is refused while the workflow runs and that the item is gone after
     * deleteNode.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {


        _authenticationComponent.setCurrentUser(contractorUser);


        NodeRef datalistItemNodeRef = createEpb();

        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));
        // The value under "workflows" is read back from its string form. This parses it as a JSON
        // array whichever object type the result map holds.
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        Assert.assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);

        // getString throws JSONException when the key is missing, which is why the test method
        // declares that exception.
        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);
        // The first delete, made while the workflow is still running, must be refused with the
        // "ongoing workflow(s)" message. The second delete is expected to
        // succeed, since the node must no longer exist afterwards.
        try{
            _nodeService.deleteNode(datalistItemNodeRef);
            Assert.fail("Datalist item was deleted while its workflow was still running");
        }catch(AlfrescoRuntimeException e){
            // The assertion depends on the exact wording of the refusal message, so changing that
            // message breaks this test.
            Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        deleteNode(datalistItemNodeRef);
        Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));
    }


}
