package no.quanolia.alfresco.workflow.civilpunchlist;

import org.junit.Test;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The civil punch list workflow from start to end, through rectification and one return. */
public class CivilPunchlistWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void actsIsVerifiedRectifiedReturnedAndClosed() {
        runPunchList("lysedl:civilPunchList", "civilpunchlist", "lyse:civilpunchReviewStatus", "lyse:civilpunchDueDate");
    }

    @Test
    public void attachmentRemovedOnTheTaskLeavesTheItem() {
        runAttachmentRemovedOnTheTask("lysedl:civilPunchList", "civilpunchlist", "lyse:civilpunchReviewStatus", "lyse:civilpunchDueDate");
    }
}
