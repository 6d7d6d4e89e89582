/*
 * Sets up a contractor-project preset site with a company representative as starter and an
 * administrator, adds a feedback item that holds only a title, and completes the administrator's
 * and the starter's tasks twice each through completeTask before assertEnded.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The Unosys feedback workflow: sent by the Unosys administrators, returned once by the originator's group, then closed. */
public class UnosysFeedbackWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void sentReturnedClosed() {
        // The starter is a company representative here, not a site manager as in the other
        // workflow tests.
        createPresetSite("contractor-project", "SiteCompanyRep", user("starter"), "SiteUnosysAdministrator", user("administrator"));
        NodeRef item = addItem("lysedl:userFeedback", "lysedl:userFeedbackTitle", "Title");
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lysedl:userFeedbackStatus";
        Assert.assertEquals("sent", completeTask(user("administrator"), "lysewf:feedbackUnosysUserTask", "sent", item, status));
        // In this workflow the outcome names are also the status values: return, sent and closed.
        Assert.assertEquals("return", completeTask(user("starter"), "lysewf:unosysFeedbackForApprovalUserTask", "return", item, status));
        Assert.assertEquals("sent", completeTask(user("administrator"), "lysewf:feedbackUnosysUserTask", "sent", item, status));
        Assert.assertEquals("closed", completeTask(user("starter"), "lysewf:unosysFeedbackForApprovalUserTask", "closed", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
