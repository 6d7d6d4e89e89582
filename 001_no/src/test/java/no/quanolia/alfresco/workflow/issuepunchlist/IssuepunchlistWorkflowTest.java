package no.quanolia.alfresco.workflow.issuepunchlist;

import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The issue punch list workflow from start to end, through rectification and one return. */
public class IssuepunchlistWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void actsIsVerifiedRectifiedReturnedAndClosed() {
        // Only the list type and its property names differ from the punch list test. The flow
        // itself comes from runPunchList.
        runPunchList("lysedl:issuePunchList", "issuepunchlist", "lyse:issuepunchReviewStatus", "lyse:issuepunchDueDate");
    }
}
