package no.quanolia.alfresco.workflow.hse.action;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The HSE action list workflow from start to end: for action, sent back once, for action again, closed. */
public class HseActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        // The same run as the EPC list, with the HSE site preset and HSE property names.
        runForActionForClosing("hse-site", "lysedl:hseAction", "lyse:hseDueDate", "lyse:hseResponsibleUser", "lyse:hseActionReviewStatus", "hse");
    }
}
