package no.quanolia.alfresco.workflow.actionwithproject;

import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** The action-with-project list workflow from start to end: for action, sent back once, for action again, closed. */
public class ActionWithProjectWorkflowTest extends ActionWorkflowTestSupport {

    @Test
    public void actsIsSentBackAndCloses() {
        // Same run as the civil action test, with two more arguments: a property and its value,
        // here the meeting notes.
        runForActionForClosing("lyse-project", "lysedl:actionWithProject", "lyse:actionWithProjectDueDate", "lyse:actionWithProjectResponsibleUser", "lyse:actionWithProjectReviewStatus", "actionWithProject", "lyse:actionWithProjectMeetingNotes", "Meeting notes");
    }
}
