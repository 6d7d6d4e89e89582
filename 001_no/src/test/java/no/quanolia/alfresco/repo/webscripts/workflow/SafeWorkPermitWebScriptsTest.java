/*
 * Takes one safe work permit through review to approved_current, then posts it together with a
 * draft permit that was never started to the revoke and complete web scripts as the safety user.
 * Each response lists node refs under success and failed. The test calls revoke before complete
 * and checks the approved permit's status after each call.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * POST /lyse/api/safe-work-permit/revoke and /lyse/api/safe-work-permit/complete on an approved
 * permit and on a draft one, which both refuse.
 */
public class SafeWorkPermitWebScriptsTest extends PunchWorkflowTestSupport {

    @Override
    protected String preset() {
        return "mcc-site";
    }

    @Test
    public void anApprovedPermitIsRevokedThenCompletedADraftIsNot() {
        createSite("SiteManager", user("starter"), "SiteMCCContractors", user("contractor"), "SiteMCCSafetyManagers", user("safety"));
        NodeRef approved = createItem("lysedl:safeWorkPermitItem", "lyse:swpContractor", group("SiteMCCContractors"));
        NodeRef draft = createItem("lysedl:safeWorkPermitItem", "lyse:swpContractor", group("SiteMCCContractors"));
        start(user("starter"), approved);
        AuthenticationUtil.setFullyAuthenticatedUser(user("safety"));
        // The get(0) call assumes that the safety user's first pooled task is the review task of
        // the approved permit.
        WorkflowTask review = workflowService.getPooledTasks(user("safety")).get(0);
        // The permit's start and end times are written onto the review task as HH:mm strings
        // before the task is ended with the approve outcome.
        Map<QName, Serializable> permit = new HashMap<QName, Serializable>();
        permit.put(q("lyse:swpPermitStartTime"), "07:00");
        permit.put(q("lyse:swpPermitEndTime"), "17:00");
        workflowService.updateTask(review.getId(), permit, null, null);
        Assert.assertEquals("approved_current", endTask(user("safety"), "lysewf:mccSafeWorkPermitReviewRequestUserTask",
                "swpReviewRequestOutcome.approve", approved, "lyse:swpStatus"));

        JSONObject revoked = HostTestSupport.post(user("safety"), "/lyse/api/safe-work-permit/revoke", nodes(approved, draft)).expect(200).json();
        Assert.assertEquals(approved.toString(), revoked.getJSONArray("success").getString(0));
        // The draft permit had no workflow started, and revoke reports it under failed.
        Assert.assertEquals(draft.toString(), revoked.getJSONArray("failed").getString(0));
        Assert.assertEquals("approved_expired", nodeService.getProperty(approved, q("lyse:swpStatus")));

        JSONObject completed = HostTestSupport.post(user("safety"), "/lyse/api/safe-work-permit/complete", nodes(approved, draft)).expect(200).json();
        // Only the counts are checked here. The status assertion below shows that the approved
        // permit is the one that succeeded.
        Assert.assertEquals(1, completed.getJSONArray("success").length());
        Assert.assertEquals(1, completed.getJSONArray("failed").length());
        Assert.assertEquals("completed", nodeService.getProperty(approved, q("lyse:swpStatus")));
    }

    /**
     * Builds {"nodes":[{"nodeRef":...},...]} in argument order, which is the body posted to both
     * web scripts.
     */
    private static JSONObject nodes(NodeRef... items) {
        JSONArray nodes = new JSONArray();
        for (NodeRef item : items) {
            nodes.put(new JSONObject().put("nodeRef", item.toString()));
        }
        return new JSONObject().put("nodes", nodes);
    }
}
