package no.quanolia.alfresco.workflow.itface.action;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The interface action list workflow from start to end: for action, sent back once, for action again, closed. */
public class InterfaceActionWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        // Same flow as the MCC action test. Only the site preset, list type and property names
        // differ.
        runForActionForClosing("interface-site", "lysedl:interfaceAction", "lysedl:interfaceActionDueDate", "lyse:actionResponsibleUser", "lysedl:interfaceActionStatus", "interface");
    }
}
