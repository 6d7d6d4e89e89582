package no.quanolia.alfresco.workflow.generic.action;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The generic action list workflow from start to end: for action, sent back once, for action again, closed. */
public class GenericActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        runForActionForClosing("lysedl:genericActionList", "lyse:genericActionDueDate", "lyse:actionResponsibleUser", "lyse:genericActionReviewStatus", "genericAction");
    }
}
