/*
 * Builds an HSE site with a starter as site manager and a responsible collaborator, and adds an
 * SJA item due tomorrow that names the responsible user. It starts the item through the web script
 * and checks that the single sja_done completion sets the status to done and ends the workflow.
 */
package no.quanolia.alfresco.workflow.hse.sja;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The SJA workflow: the responsible user completes the analysis. */
public class SjaWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void responsibleCompletes() {
        createPresetSite("hse-site", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        NodeRef item = addItem("lysedl:sjaDataList", "lyse:hseDueDate", tomorrow(), "lyse:hseResponsibleUser", person(user("responsible")));
        String workflowId = startByWebScript(user("starter"), item);
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:sjaForActionUserTask", "sja_done", item, "lyse:sjaStatus"));
        assertEnded(workflowId, item, "lyse:sjaStatus", "done");
    }
}
