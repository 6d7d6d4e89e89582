/*
 * Checks that the completion date is prefilled only on the closing task's form. The responsible
 * user's action task form has none. Once that task is completed with outcome done, the starter's
 * closing task form shows a date no earlier than a second before the form was requested.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONObject;
import org.junit.Test;

public class SetCurrentDateTaskFormFilterTest {

    @Test
    public void theClosingTaskFormShowsTodayAsCompletionDate() {
        GenericActionTasks tasks = new GenericActionTasks();
        String forAction = tasks.taskOf(tasks.responsible());
        JSONObject actionForm = formDefinition(tasks.responsible(), "task", forAction, new JSONObject()).getJSONObject("formData");
        assertFalse(actionForm.has("prop_bpm_completionDate"));

        formProcessor(tasks.responsible(), "task", forAction, new JSONObject()
                .put("prop_lysewf_genericActionForActionUserTaskOutcome", "done").put("prop_transitions", "Next")).expect(200);
        // Taken after the action task is completed, less one second of slack, as the lower bound
        // for the prefilled date.
        long before = System.currentTimeMillis() - 1000;
        String forClosing = tasks.taskOf(tasks.starter());
        JSONObject closingForm = formDefinition(tasks.starter(), "task", forClosing, new JSONObject()).getJSONObject("formData");
        assertTrue(ISO8601DateFormat.parse(closingForm.getString("prop_bpm_completionDate")).getTime() >= before);
    }
}
