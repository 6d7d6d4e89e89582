/*
 * Walks a safe work permit through its workflow. The safety user rejects the request, the
 * contractor asks again, and the safety user sets start and end times on the pooled review task
 * before approving. Approval sets the status to approved_current and leaves one timer. Revoking
 * expires the permit early and gives the contractor a task. Completing the permit ends the
 * workflow but keeps its id on the item.
 */
package no.quanolia.alfresco.workflow.mcc.safeworkpermits;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * A safe work permit is rejected, requested again and approved; the approval sets the expiry timer,
 * a revoke ends it early and the permit is then completed.
 */
public class SafeWorkPermitWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void rejectedApprovedRevokedAndCompleted() {
        createSite("SiteManager", user("starter"), "SiteMCCContractors", user("contractor"), "SiteMCCSafetyManagers", user("safety"));
        NodeRef item = createItem("lysedl:safeWorkPermitItem", "lyse:swpContractor", group("SiteMCCContractors"));
        // A new permit starts at revision 0, stored as a Long, so the expected value is 0L.
        Assert.assertEquals(0L, nodeService.getProperty(item, q("lyse:swpRevision")));
        String workflowId = start(user("starter"), item);
        String status = "lyse:swpStatus";
        Assert.assertEquals("for_approval", nodeService.getProperty(item, q(status)));

        // Rejecting leads to a contractor task where a new request moves the status back to
        // for_approval.
        Assert.assertEquals("rejected", endTask(user("safety"), "lysewf:mccSafeWorkPermitReviewRequestUserTask",
                "swpReviewRequestOutcome.reject", item, status));
        Assert.assertEquals("for_approval", endTask(user("contractor"), "lysewf:mccSafeWorkPermitConsiderNewRequestUserTask",
                "swpConsiderNewRequestOutcome.for_approval", item, status));

        // The times are written as the safety user, whose first pooled task is taken to be the
        // open review task.
        AuthenticationUtil.setFullyAuthenticatedUser(user("safety"));
        WorkflowTask review = workflowService.getPooledTasks(user("safety")).get(0);
        Map<QName, Serializable> permit = new HashMap<QName, Serializable>();
        // The permit times are plain text values such as "07:00".
        permit.put(q("lyse:swpPermitStartTime"), "07:00");
        permit.put(q("lyse:swpPermitEndTime"), "17:00");
        workflowService.updateTask(review.getId(), permit, null, null);
        Assert.assertEquals("approved_current", endTask(user("safety"), "lysewf:mccSafeWorkPermitReviewRequestUserTask",
                "swpReviewRequestOutcome.approve", item, status));
        // Exactly one timer is pending after approval, and the contractor has no task while the
        // permit is current.
        Assert.assertEquals(1, workflowService.getTimers(workflowId).size());
        Assert.assertTrue(workflowService.getPooledTasks(user("contractor")).isEmpty());

        // The revoke returns true, and the status changes to approved_expired at once, without
        // waiting for the timer.
        Assert.assertTrue(lyseWorkflowService.revokeSafeWorkPermit(item));
        Assert.assertEquals("approved_expired", nodeService.getProperty(item, q(status)));
        // After the revoke the contractor has exactly one pooled task.
        Assert.assertEquals(1, workflowService.getPooledTasks(user("contractor")).size());

        // Completing returns true and ends the workflow, yet the workflow id property keeps
        // pointing to the finished workflow.
        Assert.assertTrue(lyseWorkflowService.completeSafeWorkPermit(item));
        Assert.assertEquals("completed", nodeService.getProperty(item, q(status)));
        Assert.assertFalse(workflowService.getWorkflowById(workflowId).isActive());
        Assert.assertEquals(workflowId, nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
    }
}
