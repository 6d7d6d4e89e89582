/*
 * Integration tests drive the interface access schedule review process from start to end. Each
 * process test has the supplier user create a data list item and start the process on it. It then
 * switches the current user between supplier and receiver, takes the one pooled task that user
 * sees and completes it with a chosen outcome. After each step it checks the task name, the review
 * status and the properties copied back to the item. The fixtures are a private project site, two
 * users and two groups linked to the item by associations. They sit in static fields, built under
 * the initClassHelper guard in the @Before method. Other tests check canEdit for each status,
 * Write permission for group members, and blocked deletion.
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
import org.alfresco.service.cmr.security.AccessStatus;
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
 * The remote test runner runs these tests against the repository at the given endpoint, so every
 * service used here belongs to that running instance, not to a context built in the test JVM.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class IASWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
    /**
     * Process definition key in the engine-prefixed form; the same key is passed to
     * deleteWorkflows before every test.
     */
    private static final String WORKFLOW_NAME = "activiti$lyseReviewInterfaceAccessSchedule";
    /**
     * Fixtures are static because JUnit creates a new instance of the class for each test method,
     * and only static fields keep values built by an earlier test's setup.
     */
    private static SiteInfo site;
    /**
     * User names double as authority names: they are passed to setCurrentUser, getPooledTasks and
     * addAuthority.
     */
    private static String interfaceReceiverUser;
    private static String interfaceSupplierUser;
    /**
     * Full group authority names returned by createAuthority; they are used for membership
     * changes, and the matching node refs below are used for item associations.
     */
    private static String interfaceReceiverGroup;
    private static String interfaceSupplierGroup;
    /**
     * Group nodes that createIasItem links to each new item as receiver and supplier. The process
     * routes its pooled tasks to these groups, which is how the two users find their tasks.
     */
    private static NodeRef interfaceReceiverGroupNodeRef;
    private static NodeRef interfaceSupplierGroupNodeRef;
    /**
     * Filled from createUser; none of the tests shown here read them.
     */
    private static NodeRef interfaceReceiverUserNodeRef;
    private static NodeRef interfaceSupplierUserNodeRef;

    private final static InitClassHelper initClassHelper = new InitClassHelper(IASWorkflowIntegrationTest.class);

    /**
     * Runs before every test. The workflow cleanup sits outside the guard, so it runs each time.
     * The fixture block runs only while the helper reports the class as not yet initialised.
     */
    @Before
    public void beforeClassSetup() {
        // Admin is needed to delete workflows, create the site, users and groups, and change site
        // role group membership.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        // Clears instances of this process left by earlier tests or runs. The tests assert exactly
        // one pooled task per user, so leftover tasks would break those counts.
        deleteWorkflows(WORKFLOW_NAME);
        // Static fixtures survive across test instances, so this block builds them once and reuses
        // them for the later tests.
        if(!initClassHelper.isClassInitialzed()) {
            // A millisecond timestamp keeps the site name unique across repeated runs against the
            // same repository. The project type gives the site the data lists container that
            // createIas looks up.
            site = createSite("interface-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(site);
            // Timestamps keep names unique across runs. The two users can share the same
            // millisecond, but their prefixes keep them apart.
            interfaceReceiverUser = "receiver" + System.currentTimeMillis();
            interfaceReceiverUserNodeRef = createUser(interfaceReceiverUser);
            interfaceSupplierUser = "supplier" + System.currentTimeMillis();
            interfaceSupplierUserNodeRef = createUser(interfaceSupplierUser);

            // createAuthority returns the full group authority name, and addAuthority needs that
            // name.
            interfaceReceiverGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceReceivers" + System.currentTimeMillis() );
            _authorityService.addAuthority(interfaceReceiverGroup, interfaceReceiverUser);
            // Both groups are nested in this site role group, so their members reach the private
            // site through it, not through direct site membership.
            String interfaceGroupContainer = _siteService.getSiteRoleGroup(site.getShortName(), "siteInterfaceContractors");
            _authorityService.addAuthority(interfaceGroupContainer, interfaceReceiverGroup);
            interfaceSupplierGroup = _authorityService.createAuthority(AuthorityType.GROUP, "interfaceSuppliers" + System.currentTimeMillis() );
            _authorityService.addAuthority(interfaceSupplierGroup, interfaceSupplierUser);
            _authorityService.addAuthority(interfaceGroupContainer, interfaceSupplierGroup);

            // Node refs are needed because associations from the item must point at nodes, not at
            // authority names.
            interfaceSupplierGroupNodeRef = _authorityService.getAuthorityNodeRef(interfaceSupplierGroup);
            interfaceReceiverGroupNodeRef = _authorityService.getAuthorityNodeRef(interfaceReceiverGroup);

            // Marks the class as initialised, so the fixture block is skipped from the next test
            // on.
            initClassHelper.disableNotNeededInBeforeClass();
        }
        // Leaves no user set; each test picks its own user before it touches the repository.
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Creates a fresh item in the site's interface access schedule list as the current user. The
     * test fails if the site has lost its data lists container.
     */
    private NodeRef createIas() {
        // Checked first so a missing container fails with a clear message, not a null reference
        // from getContainer.
        if(!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        // The list is found by its display name, so renaming the list in the site template would
        // make this lookup fail.
        NodeRef iasList = projectService.getDataListByName(datalistContainer, "Interface Access Schedule");
        NodeRef iasNodeRef = createIasItem(iasList);
        return iasNodeRef;
    }

    /**
     * Creates one item in draft status with heading, description, agreed and forecast dates. It
     * links the item to both fixture groups and commits in its own writable transaction, so the
     * process can see the item when it starts.
     */
    private NodeRef createIasItem(final NodeRef iasList) {
        // The map is built outside the callback. On a retry the same keys are put again, so a
        // repeated attempt writes the same values.
        final PropertyMap properties = new PropertyMap();
        // The arguments false, true ask for a read-write transaction that is always new, so the
        // item is committed before this method returns, whatever transaction the caller has open.
        NodeRef iasNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DRAFT.getValue());
                properties.put(LyseModel.PROP_IAS_HEADING, "IAS Heading");
                properties.put(LyseModel.PROP_IAS_DESCRIPTION, "IAS Description");
                properties.put(LyseModel.PROP_IAS_AGREED_DATE, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
                properties.put(LyseModel.PROP_IAS_FORECAST_DATE, new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate());
                // A random GUID is used as the association QName, so items created in the same
                // list never clash on child name.
                NodeRef iasNodeRef = _nodeService.createNode(iasList, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()),
                        LyseDatalistModel.TYPE_IAS_LIST, properties).getChildRef();
                // Both associations must exist before the process starts, because the tests expect
                // the receiver group and the supplier group to get pooled tasks from these links.
                _nodeService.createAssociation(iasNodeRef, interfaceReceiverGroupNodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);
                _nodeService.createAssociation(iasNodeRef, interfaceSupplierGroupNodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
                return iasNodeRef;
            }
        }, false, true);
        return iasNodeRef;
    }

    /**
     * Starts the review process on the item in a new committed transaction and returns the
     * instance id. The tests compare that id with the workflow id stored on the item.
     */
    private String start(final NodeRef iasNodeRef) {
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(iasNodeRef);
            }
        }, false, true);
    }

    /**
     * Happy path with one loop. The receiver agrees, the supplier sends it back, the receiver
     * agrees again, the supplier marks it ready, and the receiver approves. The process must then
     * be gone, the workflow id cleared and the status approved.
     */
    @Test
    public void testApprove() throws Exception {
        // The supplier creates and starts the item; only afterwards does the receiver's pooled
        // list get checked.
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
        NodeRef iasNodeRef = createIas();
        String workflowInstanceId = start(iasNodeRef);

        // getPooledTasks is asked for this user's tasks, and setting the user first makes later
        // completions run as the receiver.
        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        // Starting the process must record its instance id on the item. The approval branch later
        // checks that this id is cleared.
        String workflowId = (String) _nodeService.getProperty(iasNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertEquals(workflowInstanceId, workflowId);

        // Exactly one pooled task proves the process routed the first step to the receiver group
        // and nowhere else.
        List<WorkflowTask> tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceReceiverUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceReceiverUserTask", toDiscussionInterfaceReceiverUserTask.getName());
        Assert.assertEquals(iasNodeRef, toDiscussionInterfaceReceiverUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

        // The first task must carry a copy of the item's heading, description and both dates. Each
        // pair is compared to the values read back from the node.
        Map<QName, Serializable> taskProperties = toDiscussionInterfaceReceiverUserTask.getProperties();
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_HEADING), taskProperties.get(LyseModel.PROP_IAS_HEADING));
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_DESCRIPTION), taskProperties.get(LyseModel.PROP_IAS_DESCRIPTION));
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_AGREED_DATE), taskProperties.get(LyseModel.PROP_IAS_AGREED_DATE));
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_FORECAST_DATE), taskProperties.get(LyseModel.PROP_IAS_FORECAST_DATE));

        // Files a document from the library into the task's attachment association, using the same
        // map object the task returns. The copied-over attachment is checked after the next
        // transition.
        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Change the Description
        toDiscussionInterfaceReceiverUserTask.getProperties().put(LyseModel.PROP_IAS_DESCRIPTION, "Changed this ias description.");
        // The description edit above lives only on the in-memory task. The checks after this
        // transition show the process writes task properties back to the item when the task ends.
        transitionWithOutcome(toDiscussionInterfaceReceiverUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceReceiverUserTaskOutcome.AGREE.getValue()
        );

        // After the receiver agrees, the next step is pooled to the supplier group.
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask interfaceReadyUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasInterfaceReadyUserTask", interfaceReadyUserTask.getName());

        // Checked on both sides: the item got the edited description, and the new task was seeded
        // from the item, not from the original value.
        Assert.assertEquals("Changed this ias description.", _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_DESCRIPTION));
        Assert.assertEquals("Changed this ias description.", interfaceReadyUserTask.getProperties().get(LyseModel.PROP_IAS_DESCRIPTION));

        // The ready task's due date is taken from the item's agreed date.
        Date agreedDate = (Date) _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_AGREED_DATE);
        Assert.assertEquals(agreedDate, interfaceReadyUserTask.getProperties().get(WorkflowModel.PROP_DUE_DATE));

        // Uses the same instant createIasItem stored as the forecast date; the forecast check
        // after the approval step compares with that value.
        interfaceReadyUserTask.getProperties().put(LyseModel.PROP_IAS_FORECAST_DATE, new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate());

        // The task attachment must now be a target of the item's own attachment association, with
        // exactly one target.
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(iasNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);

        Assert.assertEquals(1, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // The attachment is filed in a folder named after the item's generated data list id, and
        // that folder sits under a folder named for the schedule. Both levels are checked by name.
        Serializable datalistId = _nodeService.getProperty(iasNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("Interface Access schedule", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // Agreeing in the receiver discussion step moves the status from draft to date agreed.
        Assert.assertEquals(LyseModel.IasReviewStatus.DATE_AGREED.getValue(), (String)_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS));

        // Replying to the receiver sends the item back into receiver discussion, as the status
        // check shows.
        transitionWithOutcome(interfaceReadyUserTask, LyseWorkflowModel.PROP_IAS_INTERFACE_READY_USER_TASK_OUTCOME, LyseWorkflowModel.IasInterfaceReadyUserTaskOutcome.REPLY_TO_RECEIVER.getValue());

        // The status changes as soon as the transition commits, before the receiver opens the new
        // task.
        Assert.assertEquals(LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue(), _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS));


        // Second round: the receiver again gets the discussion task, now reached from the
        // supplier's reply, not from process start.
        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        toDiscussionInterfaceReceiverUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceReceiverUserTask", toDiscussionInterfaceReceiverUserTask.getName());

        // Agreeing again returns the supplier to the ready task, the same path as the first round.
        transitionWithOutcome(toDiscussionInterfaceReceiverUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceReceiverUserTaskOutcome.AGREE.getValue()
        );


        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        interfaceReadyUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasInterfaceReadyUserTask", interfaceReadyUserTask.getName());

        // Ready for approval hands the item to the receiver's approval task.
        transitionWithOutcome(interfaceReadyUserTask, LyseWorkflowModel.PROP_IAS_INTERFACE_READY_USER_TASK_OUTCOME, LyseWorkflowModel.IasInterfaceReadyUserTaskOutcome.READY_FOR_APPROVAL.getValue());


        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        // The forecast date is read from the item, not from the task, so this checks the value
        // stored on the node at this point.
        WorkflowTask interfaceReadyForApprovalUserTask = tasks.get(0);

        Assert.assertEquals("lysewf:iasInterfaceReadyForApprovalUserTask", interfaceReadyForApprovalUserTask.getName());
        // The forecast date checked here is the one the item holds after the ready steps.
        Date forecastDate = (Date) _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_FORECAST_DATE);
        Assert.assertEquals(new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate(), forecastDate);

        transitionWithOutcome(interfaceReadyForApprovalUserTask,
                LyseWorkflowModel.PROP_IAS_INTERFACE_READY_FOR_APPROVAL_USER_TASK_OUTCOME,
                LyseWorkflowModel.IasInterfaceReadyForApprovalUserTaskOutcome.APPROVED.getValue()
        );

        // No task of any state may remain for the instance; see the override below.
        assertProcessEnded(workflowInstanceId);
        // Ending the process clears the workflow id from the item, so a new process could be
        // started on it.
        workflowId = (String) _nodeService.getProperty(iasNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNull(workflowId);
        Assert.assertEquals(LyseModel.IasReviewStatus.INTERFACE_APPROVED.getValue(), (String)_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS));
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
    }

    /**
     * The receiver replies to the supplier instead of agreeing. That opens the supplier's
     * discussion task and sets the status to supplier discussion. When the supplier agrees, the
     * supplier's ready task follows.
     */
    @Test
    public void testReplyToSupplier() throws Exception {
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
        NodeRef iasNodeRef = createIas();
        String workflowInstanceId = start(iasNodeRef);

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        String workflowId = (String) _nodeService.getProperty(iasNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertEquals(workflowInstanceId, workflowId);

        List<WorkflowTask> tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceReceiverUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceReceiverUserTask", toDiscussionInterfaceReceiverUserTask.getName());
        Assert.assertEquals(iasNodeRef, toDiscussionInterfaceReceiverUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

        // Change the Description
        toDiscussionInterfaceReceiverUserTask.getProperties().put(LyseModel.PROP_IAS_DESCRIPTION, "Changed desc");
        // The edited description must survive this branch too: the checks after it read it back
        // from both the item and the supplier's task.
        transitionWithOutcome(toDiscussionInterfaceReceiverUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceReceiverUserTaskOutcome.REPLY_TO_SUPPLIER.getValue()
        );

        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceSupplierUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceSupplierUserTask", toDiscussionInterfaceSupplierUserTask.getName());

        Assert.assertEquals("Changed desc", _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_DESCRIPTION));
        Assert.assertEquals("Changed desc", toDiscussionInterfaceSupplierUserTask.getProperties().get(LyseModel.PROP_IAS_DESCRIPTION));

        // Replying to the supplier sets the supplier discussion status, and the receiver agreement
        // path sets date agreed instead.
        Assert.assertEquals(LyseModel.IasReviewStatus.DISCUSSION_SUPPLIER.getValue(), (String)_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS));

        // The supplier agreeing leads to the supplier's own ready task, so the current user stays
        // the supplier for the next lookup.
        transitionWithOutcome(toDiscussionInterfaceSupplierUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_SUPPLIER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceSupplierUserTaskOutcome.AGREE.getValue()
        );

        // Sets the user already current; the pooled query is for the same supplier.
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask interfaceReadyUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasInterfaceReadyUserTask", interfaceReadyUserTask.getName());

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);
    }

    /**
     * Same path as the approval test up to the approval step, then the receiver rejects. The
     * supplier then gets a rejected task, and ending it sends the item back to the receiver's
     * approval task.
     */
    @Test
    public void testReject() throws Exception {
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
        NodeRef iasNodeRef = createIas();
        String workflowInstanceId = start(iasNodeRef);

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        String workflowId = (String) _nodeService.getProperty(iasNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertEquals(workflowInstanceId, workflowId);

        List<WorkflowTask> tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceReceiverUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceReceiverUserTask", toDiscussionInterfaceReceiverUserTask.getName());
        Assert.assertEquals(iasNodeRef, toDiscussionInterfaceReceiverUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

        Map<QName, Serializable> taskProperties = toDiscussionInterfaceReceiverUserTask.getProperties();
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_HEADING), taskProperties.get(LyseModel.PROP_IAS_HEADING));
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_DESCRIPTION), taskProperties.get(LyseModel.PROP_IAS_DESCRIPTION));
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_AGREED_DATE), taskProperties.get(LyseModel.PROP_IAS_AGREED_DATE));
        Assert.assertEquals(_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_FORECAST_DATE), taskProperties.get(LyseModel.PROP_IAS_FORECAST_DATE));

        NodeRef attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Change the Description
        toDiscussionInterfaceReceiverUserTask.getProperties().put(LyseModel.PROP_IAS_DESCRIPTION, "Changed this ias description.");
        transitionWithOutcome(toDiscussionInterfaceReceiverUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceReceiverUserTaskOutcome.AGREE.getValue()
        );

        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask interfaceReadyUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasInterfaceReadyUserTask", interfaceReadyUserTask.getName());

        Assert.assertEquals("Changed this ias description.", _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_DESCRIPTION));
        Assert.assertEquals("Changed this ias description.", interfaceReadyUserTask.getProperties().get(LyseModel.PROP_IAS_DESCRIPTION));

        interfaceReadyUserTask.getProperties().put(LyseModel.PROP_IAS_FORECAST_DATE, new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate());

        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(iasNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);

        Assert.assertEquals(1, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        Serializable datalistId = _nodeService.getProperty(iasNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("Interface Access schedule", _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        Assert.assertEquals(LyseModel.IasReviewStatus.DATE_AGREED.getValue(), (String)_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS));

        // Goes straight to ready for approval, with no reply loop, so this test reaches the
        // approval task in a single round.
        transitionWithOutcome(interfaceReadyUserTask, LyseWorkflowModel.PROP_IAS_INTERFACE_READY_USER_TASK_OUTCOME, LyseWorkflowModel.IasInterfaceReadyUserTaskOutcome.READY_FOR_APPROVAL.getValue());

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask interfaceReadyForApprovalUserTask = tasks.get(0);

        Assert.assertEquals("lysewf:iasInterfaceReadyForApprovalUserTask", interfaceReadyForApprovalUserTask.getName());
        Date forecastDate = (Date) _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_FORECAST_DATE);
        Assert.assertEquals(new DateTime(2015, 9, 24, 11, 0, 0, 0).toDate(), forecastDate);

        // Rejection routes to a supplier task, not back into discussion.
        transitionWithOutcome(interfaceReadyForApprovalUserTask, LyseWorkflowModel.PROP_IAS_INTERFACE_READY_FOR_APPROVAL_USER_TASK_OUTCOME, LyseWorkflowModel.IasInterfaceReadyForApprovalUserTaskOutcome.REJECTED.getValue());

        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        // Final because the anonymous transaction callback below reads it.
        final WorkflowTask installationRejectedUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasInstallationRejectedUserTask", installationRejectedUserTask.getName());

        // Saves the task's current properties without adding or removing associations. The two
        // nulls leave associations as they are.
        workflowService.updateTask(installationRejectedUserTask.getId(), installationRejectedUserTask.getProperties(), null, null);
        // Ends the rejected task with the default transition (a null transition id), in its own
        // committed transaction, so the next pooled query sees the follow-up task.
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                workflowService.endTask(installationRejectedUserTask.getId(), null);
                return null;
            }
        }, false, true);

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        // After the rejected task ends, the process offers the receiver a new approval task, not a
        // discussion task.
        tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask interfaceReadyForApprovalUserTask2 = tasks.get(0);

        Assert.assertEquals("lysewf:iasInterfaceReadyForApprovalUserTask", interfaceReadyForApprovalUserTask2.getName());

        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
    }

    /**
     * The supplier replies to the receiver from supplier discussion, and the receiver's discussion
     * task is created again, so discussion can go back and forth before anyone agrees.
     */
    @Test
    public void testReplyToReceiver() throws Exception {
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
        NodeRef iasNodeRef = createIas();
        String workflowInstanceId = start(iasNodeRef);

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        String workflowId = (String) _nodeService.getProperty(iasNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertEquals(workflowInstanceId, workflowId);

        List<WorkflowTask> tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceReceiverUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceReceiverUserTask", toDiscussionInterfaceReceiverUserTask.getName());
        Assert.assertEquals(iasNodeRef, toDiscussionInterfaceReceiverUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

        // Change the Description
        toDiscussionInterfaceReceiverUserTask.getProperties().put(LyseModel.PROP_IAS_DESCRIPTION, "Changed desc");
        transitionWithOutcome(toDiscussionInterfaceReceiverUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceReceiverUserTaskOutcome.REPLY_TO_SUPPLIER.getValue()
        );

        _authenticationComponent.setCurrentUser(interfaceSupplierUser);

        tasks = workflowService.getPooledTasks(interfaceSupplierUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceSupplierUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceSupplierUserTask", toDiscussionInterfaceSupplierUserTask.getName());

        Assert.assertEquals("Changed desc", _nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_DESCRIPTION));
        Assert.assertEquals("Changed desc", toDiscussionInterfaceSupplierUserTask.getProperties().get(LyseModel.PROP_IAS_DESCRIPTION));

        Assert.assertEquals(LyseModel.IasReviewStatus.DISCUSSION_SUPPLIER.getValue(), (String)_nodeService.getProperty(iasNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS));

        // This outcome branch goes from supplier discussion back to the receiver, not on to the
        // ready task.
        transitionWithOutcome(toDiscussionInterfaceSupplierUserTask,
                LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_SUPPLIER_TASK_OUTCOME,
                LyseWorkflowModel.IasToDiscussionInterfaceSupplierUserTaskOutcome.REPLY_TO_RECEIVER.getValue()
        );

        _authenticationComponent.setCurrentUser(interfaceReceiverUser);

        // One pooled task again: the earlier receiver task was completed, so only the new one is
        // listed.
        tasks = workflowService.getPooledTasks(interfaceReceiverUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toDiscussionInterfaceReceiverUserTask2 = tasks.get(0);
        Assert.assertEquals("lysewf:iasToDiscussionInterfaceReceiverUserTask", toDiscussionInterfaceReceiverUserTask2.getName());

        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
    }

    /**
     * canEdit must allow every status before approval and deny only the approved status, while a
     * process is running on the item.
     */
    @Test
    public void canEditForCertainStatusesWithWf() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser(interfaceSupplierUser);
        final NodeRef ias = createIas();

        // One outer transaction for all checks. Each setProperty only changes the status inside
        // it, so canEdit sees the status just set.
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {

                // start opens its own new transaction, so the process start commits independently
                // of this outer one.
                start(ias);

                // The first check runs on the draft status set by createIasItem.
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DATE_AGREED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DISCUSSION_SUPPLIER.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.REJECTED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));

                // Approved is the only status in this list where editing is refused.
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.INTERFACE_APPROVED.getValue());
                Assert.assertFalse(lyseWorkflowService.canEdit(ias));

                return null;
            }
        });

    }

    /**
     * Same status table as the test above, but with no process started, so the result of canEdit
     * depends on the status alone here.
     */
    @Test
    public void canEditForCertainStatuses() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser(interfaceSupplierUser);
        final NodeRef ias = createIas();

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                // Draft, the status from createIasItem, is editable.
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DATE_AGREED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DISCUSSION_SUPPLIER.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.REJECTED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));
                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ias));

                _nodeService.setProperty(ias, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.INTERFACE_APPROVED.getValue());
                Assert.assertFalse(lyseWorkflowService.canEdit(ias));

                return null;
            }
        });

    }

    /**
     * A user who joins the supplier group only after the process started must still get Write on
     * the item, so the permission must be granted to the group, not copied to its members.
     */
    @Test
    public void supplierGroupGetsWritePermissionsOnWfStart() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser(interfaceSupplierUser);
        NodeRef ias = createIas();

        start(ias);

        // A GUID user name cannot collide with the fixture users or with earlier runs.
        String username = GUID.generate();

        // Creating users and changing group membership needs admin rights, which the supplier
        // lacks.
        AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
        createUser(username);
        // The user is added after start, so any Write grant can only reach this user through the
        // group.
        _authorityService.addAuthority(interfaceSupplierGroup, username);

        // hasPermission checks the current user, so the new user must be set before the check.
        AuthenticationUtil.setFullyAuthenticatedUser(username);
        Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(ias, "Write"));

        // Deleting the user is done as the system user to clean up the repository.
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getSystemUserName());

        deleteUser(username);

    }

    /**
     * Mirror of the supplier permission test for the receiver group.
     */
    @Test
    public void receiverGroupGetsWritePermissionsOnWfStart() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser(interfaceSupplierUser);
        NodeRef ias = createIas();

        start(ias);

        String username = GUID.generate();

        AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
        createUser(username);
        // Membership is given only through the receiver group, after the process started.
        _authorityService.addAuthority(interfaceReceiverGroup, username);

        AuthenticationUtil.setFullyAuthenticatedUser(username);

        Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(ias, "Write"));

        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getSystemUserName());
        deleteUser(username);
    }

    /**
     * Checks end of process by task query, not by instance lookup: the instance counts as ended
     * when no task for it is returned.
     */
    @Override
    protected void assertProcessEnded(String workflowInstanceId) {
        WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
        // setActive(null) removes the filter on whether the process is active, so an ended
        // instance still matches the process id.
        taskQuery.setActive(null);
        taskQuery.setProcessId(workflowInstanceId);
        List<WorkflowTask> allTasks = workflowService.queryTasks(taskQuery);
        Assert.assertNotNull(allTasks);
        // Zero tasks for the instance is the only accepted result.
        Assert.assertEquals(0, allTasks.size());
    }

    /**
     * Starts the process through startWorkflow, which returns a JSON result, not the service call
     * used by the other tests. Deleting the item while it runs is expected to throw with the
     * ongoing workflow message. The test then expects a second delete to remove the node.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(interfaceSupplierUser);
        NodeRef datalistItemNodeRef = createIas();

        // The result map holds a "workflows" entry whose string form is parsed as a JSON array;
        // exactly one started workflow is expected.
        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));
        // The entry is turned back into text and parsed, so whatever type the map holds is read
        // through its string form.
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        Assert.assertEquals(1, jsonWorkflows.length());
        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);
        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);

        // The expected failure must carry the ongoing workflow text. Any other exception type is
        // not caught here and ends the test.
        try {
            deleteNode(datalistItemNodeRef); // Expect exception
        } catch (AlfrescoRuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        // The second delete is expected to succeed, and the check below requires the node to be
        // gone afterwards.
        deleteNode(datalistItemNodeRef);
        Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));

    }
}
