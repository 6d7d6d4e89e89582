/*
 * Runs a risk item with a named responsible from action to closed. Both tasks are completed
 * without an outcome, and the test checks the status each one leaves.
 */
package no.quanolia.alfresco.workflow.riskmanagement;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The risk assessment workflow: the responsible marks the risk done, the company representatives close it. */
public class RiskManagementWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void doneThenClosed() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"), "SiteCompanyRep", user("companyRep"));
        NodeRef item = addItem("lysedl:riskDataList", "lysedl:riskDueDate", tomorrow(), "lysedl:riskHeading", "Heading",
                "lysedl:riskResponsible", person(user("responsible")));
        // Starting the workflow through the web script returns the workflow id, which the end
        // check uses.
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lysedl:riskStatus";
        // The status is "action" right after the start, before any task is completed.
        Assert.assertEquals("action", nodeService.getProperty(item, q(status)));
        // A null outcome is enough, since each task here leads to a single next step.
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:riskAssessmentMarkAsDoneTask", null, item, status));
        Assert.assertEquals("closed", completeTask(user("companyRep"), "lysewf:riskAssessmentMarkAsClosedTask", null, item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
