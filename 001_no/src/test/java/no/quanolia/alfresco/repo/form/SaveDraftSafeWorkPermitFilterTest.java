/*
 * Starts a workflow on a safe work permit item in a site built from the mcc-site preset. It then
 * saves the safety manager's pooled review task form without completing it, and checks that the
 * posted permit fields are written to the item while the task stays in progress. A second save
 * posts only the phone field.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static org.junit.Assert.assertEquals;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

public class SaveDraftSafeWorkPermitFilterTest extends PunchWorkflowTestSupport {

    @Override
    protected String preset() {
        return "mcc-site";
    }

    @Test
    public void aSavedReviewTaskFormUpdatesThePermit() {
        createSite("SiteManager", user("starter"), "SiteMCCContractors", user("contractor"), "SiteMCCSafetyManagers", user("safety"));
        // The contractor field points at the contractor role group rather than at a single person.
        NodeRef item = createItem("lysedl:safeWorkPermitItem", "lyse:swpContractor", group("SiteMCCContractors"));
        start(user("starter"), item);
        AuthenticationUtil.clearCurrentSecurityContext();
        // The safety user's first pooled task is taken as the review task; it is read as system
        // because the context was cleared.
        String taskId = AuthenticationUtil.runAsSystem(() -> workflowService.getPooledTasks(user("safety")).get(0).getId());

        formProcessor(user("safety"), "task", taskId, new JSONObject().put("prop_lyse_swpRiskLevel", "high")
                .put("prop_lyse_swpWorkActivityLead", "Kari Nordmann").put("prop_lyse_swpWorkActivityLeadPhone", "555 12 345")
                .put("prop_lyse_swpConditions", "Gas detector on")).expect(200);
        // Each posted prop_lyse_ field is expected on the item's matching lyse: property.
        assertEquals("high", FormTestData.property(item.toString(), "lyse:swpRiskLevel"));
        assertEquals("Kari Nordmann", FormTestData.property(item.toString(), "lyse:swpWorkActivityLead"));
        assertEquals("555 12 345", FormTestData.property(item.toString(), "lyse:swpWorkActivityLeadPhone"));
        assertEquals("Gas detector on", FormTestData.property(item.toString(), "lyse:swpConditions"));
        // A save that posts no outcome and no transition must leave the task in progress.
        assertEquals(WorkflowTaskState.IN_PROGRESS, AuthenticationUtil.runAsSystem(() -> workflowService.getTaskById(taskId).getState()));

        // A form without the risk level leaves it as it was.
        formProcessor(user("safety"), "task", taskId, new JSONObject().put("prop_lyse_swpWorkActivityLeadPhone", "555 00 000")).expect(200);
        assertEquals("high", FormTestData.property(item.toString(), "lyse:swpRiskLevel"));
        assertEquals("555 00 000", FormTestData.property(item.toString(), "lyse:swpWorkActivityLeadPhone"));
    }
}
