package no.quanolia.alfresco.workflow.civil.action;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The civil action list workflow from start to end: for action, sent back once, for action again, closed. */
public class CivilActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        // Same run as the action-with-project test, without the extra property and value.
        runForActionForClosing("civil-site", "lysedl:civilAction", "lyse:hseDueDate", "lyse:hseResponsibleUser", "lyse:civilActionReviewStatus", "civil");
    }
}
