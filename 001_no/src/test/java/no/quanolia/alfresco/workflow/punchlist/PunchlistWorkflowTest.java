package no.quanolia.alfresco.workflow.punchlist;

import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The punch list workflow from start to end, through rectification and one return. */
public class PunchlistWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void actsIsVerifiedRectifiedReturnedAndClosed() {
        runPunchList("lysedl:punchList", "punchlist", "lyse:punchReviewStatus", "lyse:punchDueDate");
    }

    @Test
    public void attachmentRemovedOnTheTaskLeavesTheItem() {
        runAttachmentRemovedOnTheTask("lysedl:punchList", "punchlist", "lyse:punchReviewStatus", "lyse:punchDueDate");
    }
}
