package no.quanolia.alfresco.workflow.epc.action;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The EPC action (issue) list workflow from start to end: for action, sent back once, for action again, closed. */
public class EpcActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        // The shared run differs per list only in the site preset, list type and property names
        // passed here.
        runForActionForClosing("contractor-project", "lysedl:issueList", "lysedl:issueDueDate", "lyse:actionResponsibleUser", "lysedl:issueStatus", "epc");
    }
}
