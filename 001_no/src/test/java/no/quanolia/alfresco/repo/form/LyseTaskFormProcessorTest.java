/*
 * Checks that a task form shows the related item association and takes the candidate group from
 * the item rather than the task. After the item's lysewf:candidateGroup is changed, the same task
 * form shows the new value.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class LyseTaskFormProcessorTest {

    @Test
    public void theTaskFormShowsTheRelatedItemsValuesOverTheTasks() {
        GenericActionTasks tasks = new GenericActionTasks();
        String taskId = tasks.taskOf(tasks.responsible());
        JSONObject before = formDefinition(tasks.responsible(), "task", taskId, new JSONObject()).getJSONObject("formData");
        assertEquals(tasks.item.toString(), before.getJSONArray("assoc_lysewf_relatedDatalistItem").getString(0));

        // Only the item changes here and the task is left untouched, so the new value can only
        // come from the item.
        FormTestData.setProperty(tasks.item.toString(), "lysewf:candidateGroup", "GROUP_from_the_item");
        JSONObject after = formDefinition(tasks.responsible(), "task", taskId, new JSONObject()).getJSONObject("formData");
        assertEquals("GROUP_from_the_item", after.getString("prop_lysewf_candidateGroup"));
    }
}
