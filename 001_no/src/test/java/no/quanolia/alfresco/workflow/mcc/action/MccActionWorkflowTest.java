package no.quanolia.alfresco.workflow.mcc.action;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The MCC action list workflow from start to end: for action, sent back once, for action again, closed. */
public class MccActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        // The last two arguments add a meeting notes property and its value, which the interface
        // action test does not pass.
        runForActionForClosing("mcc-site", "lysedl:mccAction", "lyse:mccDueDate", "lyse:mccResponsibleUser", "lyse:mccActionReviewStatus", "mcc", "lyse:mccActionMeetingNotes", "Meeting notes");
    }
}
