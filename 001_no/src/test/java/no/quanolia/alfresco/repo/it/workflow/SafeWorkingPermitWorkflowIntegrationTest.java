/*
 * Runs the safe work permit workflow end to end against a running repository, passing one permit
 * item between a safety manager and a contractor. Setup works as admin to create two project
 * sites, a contractor and a safety manager, and to wire them into site role groups. Then, as the
 * contractor, it creates the permit item in the mcc site's "Safe Work Permits" data list and calls
 * deleteWorkflows for this definition. The test switches the current user before each step,
 * fetches that user's single assigned task on the item and completes it with an outcome. After
 * each step it checks the item's status, revision and copied fields. The static fields carry these
 * fixtures from setup into the test and are reassigned before every test.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTimer;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * AlfrescoTestRunner sends each test to the repository at this endpoint rather than running it in
 * this JVM, so that repository must be up.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class SafeWorkingPermitWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * The "activiti$" prefix is how the Alfresco workflow service addresses a definition deployed
     * to the Activiti engine.
     */
    private static final String WORKFLOW_NAME = "activiti$lyseSafeWorkPermitsWorkflow";

    /**
     * Set by setup before every test; being static, they hold whatever the most recent setup
     * created.
     */
    private static SiteInfo mccSite;
    private static SiteInfo epcSite;

    private static String contractorUser;
    private static String safetyManagerUser;

    private static NodeRef safetyManagerUserNodeRef;
    private static NodeRef datalistItem;

    @Before
    public void setup() {
        // Site creation, user creation and group changes below all run as admin, until the
        // security context is cleared further down.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // The millisecond suffix makes the short name differ on each run, so sites left on the
        // remote repository by earlier runs do not clash.
        mccSite = createSite("mcc-site", "mcc" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
                LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull("Site was not created!", mccSite);

        epcSite = createSite("contractor-project", "epc" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
                LyseProjectModel.TYPE_PROJECT, null);

        contractorUser = "contractor" + System.currentTimeMillis();
        createUser(contractorUser);

        safetyManagerUser = "safetymanager" + System.currentTimeMillis();
        safetyManagerUserNodeRef = createUser(safetyManagerUser);

        // The contractor joins the epc site's SiteContractorComm group, and that group is then
        // nested inside the mcc site's SiteMCCContractorMC group, so the contractor holds the mcc
        // role only through this nesting.
        String epcContractorComm = _siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorComm");
        _authorityService.addAuthority(epcContractorComm, contractorUser);

        String siteContractorMcGroup = _siteService.getSiteRoleGroup(mccSite.getShortName(), "SiteMCCContractorMC");
        _authorityService.addAuthority(siteContractorMcGroup, epcContractorComm);

        // The safety manager group is expected to exist already as part of the project site's role
        // groups, and the assertion fails the setup before the user is added if it does not.
        String siteSafetyManagersGroup = _siteService.getSiteRoleGroup(mccSite.getShortName(), "SiteMCCSafetyManagers");
        Assert.assertNotNull("Group not found: " + siteSafetyManagersGroup,
                _authorityService.getAuthorityNodeRef(siteSafetyManagersGroup));
        _authorityService.addAuthority(siteSafetyManagersGroup, safetyManagerUser);

        _authenticationComponent.clearCurrentSecurityContext();

        // Everything from here on, including creating the permit item, runs as the contractor.
        _authenticationComponent.setCurrentUser(contractorUser);

        // The test never creates the dataLists container, the "Safe Work Permits" list or its SWP
        // config aspect; they must already come with a site of the project type.
        if (!_siteService.hasContainer(mccSite.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(mccSite.getShortName(), "dataLists");
        NodeRef safeWorkPermitsDataList = projectService.getDataListByName(datalistContainer, "Safe Work Permits");
        Assert.assertTrue(_nodeService.hasAspect(safeWorkPermitsDataList, LyseModel.ASPECT_SWP_CONFIG));

        datalistItem = createSafeWorkPermitDataListItem(safeWorkPermitsDataList);

        deleteWorkflows(WORKFLOW_NAME);
    }

    /**
     * Creates a safe work permit child of the data list that has only a title and a random GUID
     * association name. A failure inside createNode is printed and leaves the reference null, so
     * it shows up as the "Could not create data list item" assertion rather than as the original
     * exception.
     */
    private NodeRef createSafeWorkPermitDataListItem(NodeRef safeWorkPermitsDataList) {
        PropertyMap properties = new PropertyMap();
        properties.put(LyseModel.PROP_SWP_TITLE, "Permission to change some code");

        ChildAssociationRef childAssocRef = null;
        try {
            childAssocRef = _nodeService.createNode(safeWorkPermitsDataList, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT, properties);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        Assert.assertNotNull("Could not create data list item", childAssocRef);
        // Reached only with a non-null reference, because the assertion above fails first.
        return childAssocRef.getChildRef();
    }

    @Test
    public void testWorkflow() {
        Assert.assertNotNull("No data list item found!", datalistItem);

        // A freshly created item must already have revision 0, which the test itself never sets.
        Assert.assertEquals(Long.valueOf(0), _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REVISION));

        NodeRef group = _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(epcSite.getShortName(),
                "SiteContractorComm"));
        // Linking the contractor group must fill in the contractor site's name and title on the
        // item, as the next assertions check against the epc site.
        _nodeService.createAssociation(datalistItem, group, LyseModel.ASSOC_SWP_CONTRACTOR);

        Assert.assertNotNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME));
        Assert.assertEquals(epcSite.getShortName(),
                _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME));
        Assert.assertNotNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME));
        Assert.assertEquals(epcSite.getTitle(),
                _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME));

        // The safety manager starts the workflow, and the first task goes back to them as a review
        // request.
        _authenticationComponent.setCurrentUser(safetyManagerUser);
        String workflowId = lyseWorkflowService.startWorkflow(datalistItem);
        Assert.assertNotNull("No workflow ID found", workflowId);

        _authenticationComponent.setCurrentUser(safetyManagerUser);
        Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
        Assert.assertEquals(1, tasks.size());
        WorkflowTask task = tasks.iterator().next();
        Assert.assertEquals("lysewf:mccSafeWorkPermitReviewRequestUserTask", task.getName());
        // A rejection sets the status to REJECTED and raises the revision from 0 to 1.
        transitionWithOutcome(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_REVIEW_REQUEST_OUTCOME,
                LyseWorkflowModel.SafeWorkPermitReviewRequestOutcome.REJECT.getValue());
        String status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.REJECTED.getValue(), status);
        Assert.assertEquals(Long.valueOf(1), _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REVISION));

        // After a rejection the contractor gets a consider-new-request task, and choosing
        // FOR_APPROVAL sends the item back for review.
        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
        Assert.assertEquals(1, tasks.size());
        task = tasks.iterator().next();
        Assert.assertEquals("lysewf:mccSafeWorkPermitConsiderNewRequestUserTask", task.getName());
        transitionWithOutcome(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_CONSIDER_NEW_REQUEST_OUTCOME,
                LyseWorkflowModel.SafeWorkPermitConsiderNewRequestOutcome.FOR_APPROVAL.getValue());
        status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.FOR_APPROVAL.getValue(), status);

        _authenticationComponent.setCurrentUser(safetyManagerUser);
        tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
        Assert.assertEquals(1, tasks.size());
        task = tasks.iterator().next();
        Assert.assertEquals("lysewf:mccSafeWorkPermitReviewRequestUserTask", task.getName());

        // The review fields are written onto the task before approving. updateTask returns the
        // refreshed task, which replaces the old one so the transition works on the updated copy.
        Map<QName, Serializable> taskProperties = task.getProperties();
        taskProperties.put(LyseModel.PROP_SWP_PERMIT_START_TIME, "07:00");
        taskProperties.put(LyseModel.PROP_SWP_PERMIT_END_TIME, "17:00");
        taskProperties.put(LyseModel.PROP_SWP_RISK_LEVEL, "green");
        taskProperties.put(LyseModel.PROP_SWP_CONDITIONS, "Only if you wear a helmet!");
        task = workflowService.updateTask(task.getId(), taskProperties, null, null);

        // Approval sets the status to APPROVED_CURRENT and the revision to 2, copies the permit
        // times and approval date onto the item, and links the safety manager's person node as the
        // only approver.
        transitionWithOutcome(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_REVIEW_REQUEST_OUTCOME,
                LyseWorkflowModel.SafeWorkPermitReviewRequestOutcome.APPROVE.getValue());
        status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.APPROVED_CURRENT.getValue(), status);
        Assert.assertEquals(Long.valueOf(2), _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REVISION));
        Assert.assertNotNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_START_TIME));
        Assert.assertNotNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_END_TIME));
        Assert.assertNotNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_APPROVED_DATE));
        List<AssociationRef> approvedBy = _nodeService.getTargetAssocs(datalistItem, LyseModel.ASSOC_SWP_APPROVED_BY);
        Assert.assertTrue(approvedBy.size() == 1);
        Assert.assertEquals(safetyManagerUserNodeRef, approvedBy.iterator().next().getTargetRef());

        // Exactly one timer must exist, and its due time formatted as HH:mm must equal the end
        // time configured on the parent data list, not the "17:00" set on the task. For example, a
        // configured "16:00" must give a due date that formats to "16:00" in the JVM's default
        // time zone.
        List<WorkflowTimer> timers = workflowService.getTimers(workflowId);
        Assert.assertEquals(1, timers.size());
        NodeRef datalist = _nodeService.getPrimaryParent(datalistItem).getParentRef();
        String expectedEndTime = (String) _nodeService.getProperty(datalist, LyseModel.PROP_SWP_CONFIG_END_TIME);
        String actualEndTime = DateFormatUtils.format(timers.iterator().next().getDueDate(), "HH:mm");
        Assert.assertEquals(expectedEndTime, actualEndTime);

        // While the permit is current the contractor has no task.
        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
        Assert.assertEquals(0, tasks.size());

        // Revoke
        boolean revoked = lyseWorkflowService.revokeSafeWorkPermit(datalistItem);
        // The revoke is called while the contractor is still the current user.
        Assert.assertTrue(revoked);

        // Revoking must give the contractor a new task, set the status to APPROVED_EXPIRED and
        // clear the requested and permitted times, the permit date, the approval date and the
        // approver link.
        _authenticationComponent.setCurrentUser(contractorUser);
        tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
        Assert.assertEquals(1, tasks.size());
        status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.APPROVED_EXPIRED.getValue(), status);
        Assert.assertNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REQUESTED_START_TIME));
        Assert.assertNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REQUESTED_END_TIME));
        Assert.assertNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_DATE));
        Assert.assertNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_START_TIME));
        Assert.assertNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_END_TIME));
        Assert.assertNull(_nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_APPROVED_DATE));
        Assert.assertTrue(_nodeService.getTargetAssocs(datalistItem, LyseModel.ASSOC_SWP_APPROVED_BY).size() == 0);

        task = tasks.iterator().next();
        transitionWithOutcome(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_CONSIDER_NEW_REQUEST_OUTCOME,
                LyseWorkflowModel.SafeWorkPermitConsiderNewRequestOutcome.FOR_APPROVAL.getValue());
        status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.FOR_APPROVAL.getValue(), status);

        _authenticationComponent.setCurrentUser(safetyManagerUser);
        tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(datalistItem, true);
        Assert.assertEquals(1, tasks.size());
        task = tasks.iterator().next();
        Assert.assertEquals("lysewf:mccSafeWorkPermitReviewRequestUserTask", task.getName());

        // A second rejection leaves the revision at 3, one more than after approval, because
        // revoking and resubmitting together added only one.
        transitionWithOutcome(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_REVIEW_REQUEST_OUTCOME,
                LyseWorkflowModel.SafeWorkPermitReviewRequestOutcome.REJECT.getValue());
        status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.REJECTED.getValue(), status);
        Assert.assertEquals(Long.valueOf(3), _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REVISION));

        // Completing must end the workflow instance and set the status to COMPLETED, while the
        // revision stays at 3.
        boolean completed = lyseWorkflowService.completeSafeWorkPermit(datalistItem);
        Assert.assertTrue(completed);
        assertProcessEnded(workflowId);
        status = (String) _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);
        Assert.assertEquals(LyseModel.SafeWorkPermitStatus.COMPLETED.getValue(), status);
        Assert.assertEquals(Long.valueOf(3), _nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_REVISION));
    }
}
