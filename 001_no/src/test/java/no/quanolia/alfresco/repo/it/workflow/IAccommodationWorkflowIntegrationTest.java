/*
 * Integration test of the "activiti$accommodationProcess" workflow against a remote repository.
 * Setup removes existing instances of that workflow before every test. Then, only while the shared
 * InitClassHelper reports the class as uninitialized, it creates a private project site and two
 * users, each added to a site role group. createAccommodation finds the site's "Accommodation"
 * data list and adds a draft item with fixed week figures in its own transaction, and start
 * launches the workflow on that item. testCreateAccommodation walks the item through two pooled
 * tasks, one per group, checking status and property copying between node and task;
 * testDeleteDatalistItem checks that deleting an item with a running workflow is refused.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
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

@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class IAccommodationWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Workflow definition id; the "activiti$" prefix names the engine, and this id is also used to
     * purge old instances in setup.
     */
    private static final String WORKFLOW_NAME = "activiti$accommodationProcess";

    /**
     * These fields are static because JUnit creates a new instance per test; the site and users
     * made by the first setup run must stay visible to later tests that skip creation.
     */
    static SiteInfo site;

    static String interfaceCompanyUser;
    static String interfaceContractorUser;

    private static NodeRef interfaceCompanyGroupNodeRef;
    private static NodeRef interfaceContractorGroupNodeRef;
    private static NodeRef interfaceCompanyUserNodeRef;
    private static NodeRef interfaceContractorUserNodeRef;

    /**
     * Keyed on this class; its state decides whether setup creates the site and users or reuses
     * them.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(IAccommodationWorkflowIntegrationTest.class);

    @Before
    public void beforeClassSetup() {
        // Delete workflows to prevent old data from interfering
        deleteWorkflows(WORKFLOW_NAME);

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // Creation happens only on the first pass; later tests share the same site and users,
        // which is why old workflows are deleted first so task counts start from zero.
        if (!initClassHelper.isClassInitialzed()) {
            site = createSite("interface-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(site);

            interfaceCompanyUser = "company" + System.currentTimeMillis();
            interfaceCompanyUserNodeRef = createUser(interfaceCompanyUser);

            interfaceContractorUser = "contractor" + System.currentTimeMillis();
            interfaceContractorUserNodeRef = createUser(interfaceContractorUser);

            // Add interfaceCompanyUser to interfaceCompany group
            String interfaceCompanyAccommodationGroupContainer = _siteService.getSiteRoleGroup(site.getShortName(),
                    "InterfaceCompanyAccommodationGroups");
            // getSiteRoleGroup gives the authority name of the site's group for that role;
            // membership there is how the company user later receives the process-order pooled
            // task.
            _authorityService.addAuthority(interfaceCompanyAccommodationGroupContainer, interfaceCompanyUser);

            // Add interfaceContractorUser to interfaceContractor group
            String interfaceContractorAccommodationGroupContainer = _siteService.getSiteRoleGroup(site.getShortName(),
                    "InterfaceContractorAccommodationGroups");
            // Membership in this group is what makes the prepare-order task appear in the
            // contractor's pooled tasks.
            _authorityService.addAuthority(interfaceContractorAccommodationGroupContainer, interfaceContractorUser);

            interfaceContractorGroupNodeRef = _authorityService.getAuthorityNodeRef(interfaceCompanyUser);
            interfaceCompanyGroupNodeRef = _authorityService.getAuthorityNodeRef(interfaceContractorUser);

            // Marks setup done so later tests skip the creation block.
            initClassHelper.disableNotNeededInBeforeClass();
        }

        // Tests pick their own user; leaving the admin context would hide permission problems.
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Requires a current user who can read the site; the test fails outright if the dataLists
     * container is absent.
     */
    private NodeRef createAccommodation() {
        // Check if dataLists exists in site
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        // Get datalist container
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");

        // Get datalist
        NodeRef iAccommodationList = projectService.getDataListByName(datalistContainer, "Accommodation");

        // Create Accommodation datalist item
        final NodeRef iAccommodationNodeRef = createAccommodationItem(iAccommodationList);

        return iAccommodationNodeRef;
    }

    /**
     * Creates one accommodation item under the given list in a new read-write transaction and
     * asserts that the item exists before returning it.
     */
    private NodeRef createAccommodationItem(NodeRef accommodationList) {

        final PropertyMap properties = new PropertyMap();
        NodeRef iaccommodationNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

            @Override
            public NodeRef execute() throws Throwable {

                // The item starts as "draft"; testCreateAccommodation expects starting the
                // workflow to change this to the prepare-order value.
                properties.put(LyseModel.PROP_INTERFACE_ACCO_STATUS, "draft");
                properties.put(LyseModel.PROP_INTERFACE_ACCO_CONTRACT, "EPCsite");
                // Year 2017 is autoboxed to Integer; the test later changes it to 2018 through the
                // task and expects the node to follow.
                properties.put(LyseModel.PROP_INTERFACE_ACCO_YEAR, 2017);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_WEEK, 2);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_MONDAY, 2);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_TUESDAY, 3);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY, 4);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_THURSDAY, 5);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_FRIDAY, 6);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_SATURDAY, 7);
                properties.put(LyseModel.PROP_INTERFACE_ACCO_SUNDAY, 8);

                NodeRef iaccommodationNodeRef = _nodeService.createNode(accommodationList, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST, properties).getChildRef();

                return iaccommodationNodeRef;
            }

        }, false, true);

        // The assertion runs after the transaction commits, so a null here means the callback
        // returned nothing rather than that the transaction rolled back.
        Assert.assertNotNull(iaccommodationNodeRef);

        return iaccommodationNodeRef;
    }

    /**
     * Starts the workflow on the item in a new read-write transaction and returns the id that
     * lyseWorkflowService reports.
     */
    private String start(final NodeRef accommodationNodeRef) {
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                String wfId = lyseWorkflowService.startWorkflow(accommodationNodeRef);
                return wfId;
            }
        }, false, true);
    }

    @Test
    public void testCreateAccommodation() throws Exception {

        // The company user creates the item and starts the workflow.
        _authenticationComponent.setCurrentUser(interfaceCompanyUser);

        // create accommodation
        NodeRef accommodationNodeRef = createAccommodation();
        Assert.assertNotNull(accommodationNodeRef);

        // The returned id is overwritten below by the id stored on the node, so the test checks
        // the link written to the item rather than this return value.
        String workflowId = start(accommodationNodeRef);

        // Check status was changed when starting the workflow
        Assert.assertEquals(LyseModel.AccommodationStatus.PREPARE_ORDER.getValue(),
                (String) _nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS));

        // Check that the accommodation includes the workflow ID
        workflowId = (String) _nodeService.getProperty(accommodationNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // A non-null stored id that also resolves through workflowService proves the workflow was
        // recorded on the item.
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        _authenticationComponent.setCurrentUser(interfaceContractorUser);

        // Exactly one task is expected because setup purged earlier instances; the contractor sees
        // it only through membership in the contractor accommodation group.
        List<WorkflowTask> tasks = workflowService.getPooledTasks(interfaceContractorUser);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toPrepareOrderAccommodationUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:prepareOrderAccommodationUserTask", toPrepareOrderAccommodationUserTask.getName());

        // The task must point back to the item through the related-datalist-item association.
        Assert.assertEquals(accommodationNodeRef,
                toPrepareOrderAccommodationUserTask.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));

        // Assert that properties are passed along into the task
        Map<QName, Serializable> taskProperties = toPrepareOrderAccommodationUserTask.getProperties();
        Assert.assertEquals(_nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_CONTRACTOR),
                taskProperties.get(LyseModel.PROP_INTERFACE_CONTRACTOR));
        Assert.assertEquals(_nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_YEAR),
                taskProperties.get(LyseModel.PROP_INTERFACE_ACCO_YEAR));
        Assert.assertEquals(_nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_WEEK),
                taskProperties.get(LyseModel.PROP_INTERFACE_ACCO_WEEK));
        Assert.assertEquals(_nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_MONDAY),
                taskProperties.get(LyseModel.PROP_INTERFACE_ACCO_MONDAY));

        // Assert that updating properties propagates into the node
        toPrepareOrderAccommodationUserTask.getProperties().put(LyseModel.PROP_INTERFACE_ACCO_YEAR, 2018);
        // This holds only if both getProperties calls return the same map instance; the change is
        // still local to this object at this point.
        Assert.assertEquals(Integer.valueOf(2018), taskProperties.get(LyseModel.PROP_INTERFACE_ACCO_YEAR));
        // Fetches the task again by id and sets the prepare-order outcome on its properties;
        // updateTask writes them with no associations added or removed, which is what the two
        // nulls mean.
        Map<QName, Serializable> propsAfterUpdate = workflowService.getTaskById(toPrepareOrderAccommodationUserTask.getId())
                .getProperties();
        propsAfterUpdate.put(LyseWorkflowModel.PROP_INTERFACE_ACCOMMODATION_PREPARE_ORDER_TASK_OUTCOME,
                LyseDatalistModel.AccommodationStatus.PREPARE_ORDER.getValue());
        workflowService.updateTask(toPrepareOrderAccommodationUserTask.getId(), propsAfterUpdate, null, null);

        // Complete first task
        transitionWithOutcome(toPrepareOrderAccommodationUserTask, LyseWorkflowModel.PROP_INTERFACE_ACCOMMODATION_PREPARE_ORDER_TASK_OUTCOME,
                LyseDatalistModel.AccommodationStatus.PREPARE_ORDER.getValue());

        // Check status on the Accommodation datalist item
        Assert.assertEquals(LyseModel.AccommodationStatus.PREPARE_ORDER.getValue(),
                _nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS));

        // The second task belongs to the company group, so the test switches back to the company
        // user.
        _authenticationComponent.setCurrentUser(interfaceCompanyUser);

        tasks = workflowService.getPooledTasks(interfaceCompanyUser);
        // After the first transition exactly one new pooled task should exist for the company
        // user.
        Assert.assertEquals(1, tasks.size());
        WorkflowTask toProcessOrderAccommodationUserTask = tasks.get(0);
        Assert.assertEquals("lysewf:processOrderAccommodationUserTask", toProcessOrderAccommodationUserTask.getName());

        // Make sure property is copied between task and node
        Assert.assertEquals(Integer.valueOf(2018), _nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_YEAR));

        // Complete second task
        transitionWithOutcome(toProcessOrderAccommodationUserTask, LyseWorkflowModel.PROP_INTERFACE_ACCOMMODATION_PROCESS_ORDER_TASK_OUTCOME,
                LyseDatalistModel.AccommodationStatus.PROCESS_ORDER.getValue());

        // Check status on the Accommodation datalist item
        Assert.assertEquals(LyseModel.AccommodationStatus.PROCESS_ORDER.getValue(),
                _nodeService.getProperty(accommodationNodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS));
    }

    /**
     * Uses the base-class startWorkflow, whose result map is expected to hold a "workflows" entry
     * listing the started instances.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(interfaceCompanyUser);

        // create accommodation and start workflow
        NodeRef datalistItemNodeRef = createAccommodation();
        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);
        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));
        // The entry is turned into a string and parsed again, so any JSON-like value yields a
        // JSONArray.
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        Assert.assertEquals(1, jsonWorkflows.length());

        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);
        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);

        // The first delete must be refused while a workflow is running, with the guard's text as
        // its message.
        try {
            _nodeService.deleteNode(datalistItemNodeRef);
            // Assert.fail throws AssertionError, which the AlfrescoRuntimeException catch below
            // does not catch, so a successful delete fails the test.
            Assert.fail("Datalist item was deleted while its workflow was still running");
        } catch (AlfrescoRuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }

        // The base-class helper deletes the node and must succeed even though the workflow was
        // started above; the next assertion confirms the node is gone.
        deleteNode(datalistItemNodeRef);

        Assert.assertFalse(_nodeService.exists(datalistItemNodeRef));

    }

}
