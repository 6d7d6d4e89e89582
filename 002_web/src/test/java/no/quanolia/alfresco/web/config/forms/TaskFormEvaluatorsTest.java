/*
 * Checks the task-form evaluators on the task of the action item's workflow. The first assert of
 * each test uses decision with the company user, the action item and its task. The second uses
 * applies with a condition string supplied by the test itself. That condition names task types or
 * a type plus a property value that the task is expected not to match.
 */
package no.quanolia.alfresco.web.config.forms;

import static no.quanolia.alfresco.web.WebUiTestSupport.applies;
import static no.quanolia.alfresco.web.WebUiTestSupport.decision;
import static no.quanolia.alfresco.web.WebUiTestSupport.nodes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import no.quanolia.alfresco.web.WebUiTestSupport.Nodes;

/** The form evaluators of task forms (item kind task), on the task of an action item's workflow. */
public class TaskFormEvaluatorsTest {

    /**
     * Builds the request parameters that a task form carries: the item kind task and the task id
     * as itemId.
     */
    private static Map<String, String> taskForm(String taskId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("itemKind", "task");
        params.put("itemId", taskId);
        return params;
    }

    @Test
    public void facetTaskTypeChecksTypeAndProperty() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.actionItem, n.task, "lyse.form.facetTaskType"));
        // The condition is written as a type, a comma and then property=value. Requiring
        // genericActionReviewStatus=done is expected to fail, so the fixture task must not have
        // that value.
        assertFalse(applies(n.company, "lyse.form.facetTaskType", n.task,
                "lysewf:genericActionForActionUserTask,lyse:genericActionReviewStatus=done", taskForm(n.task)));
    }

    @Test
    public void multiTaskTypeMatchesAnyListedType() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.actionItem, n.task, "lyse.form.multiTaskType"));
        // Neither listed task type is the fixture task's type, so a list with no match must give
        // false.
        assertFalse(applies(n.company, "lyse.form.multiTaskType", n.task,
                "lysewf:engConfirmIFCUserTask,lysewf:engConfirmOutcomeUserTask", taskForm(n.task)));
    }
}
