/*
 * Runs a QA item whose responsible is the contractor-representative group. The responsible acts
 * with a comment, which must be recorded as the item's last comment. The company representatives
 * return the item once and then close it, which leaves it "completed".
 */
package no.quanolia.alfresco.workflow.qalist;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;

import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The QA list workflow: the responsible group acts, the company representatives return it once and then close it; a comment is filed on the item. */
public class QaListWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsReturnedAndCompletes() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteContractorRep", user("responsible"), "SiteCompanyRep", user("companyRep"));
        // The responsible is a site role group, not a single person, so any member of the group
        // can act.
        NodeRef item = addItem("lysedl:qaList", "lyse:qaDueDate", tomorrow(), "lyse:qaAgreedDate", tomorrow(),
                "lysedl:qaResponsible", group("SiteContractorRep"));
        String workflowId = startByWebScript(user("starter"), item);
        String status = "lyse:qaReviewStatus";
        // The form field prop_bpm_comment carries the comment, which the next line finds through
        // the last-comment-date endpoint.
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:qaListForActionUserTask", "done", item, status,
                "prop_bpm_comment", "Inspected"));
        // A non-null lastComment in the endpoint's JSON shows the task comment was stored on the
        // item.
        Assert.assertFalse(HostTestSupport.get(ADMIN, "/api/lyse/last-comment-date?nodeRef=" + item).expect(200).json().isNull("lastComment"));
        Assert.assertEquals("return", completeTask(user("companyRep"), "lysewf:qaListForVerificationUserTask", "return", item, status));
        Assert.assertEquals("done", completeTask(user("responsible"), "lysewf:qaListForActionUserTask", "done", item, status));
        // The "close" outcome sets the status to "completed", not to the outcome's name.
        Assert.assertEquals("completed", completeTask(user("companyRep"), "lysewf:qaListForVerificationUserTask", "close", item, status));
        assertEnded(workflowId, item, status, "completed");
    }
}
