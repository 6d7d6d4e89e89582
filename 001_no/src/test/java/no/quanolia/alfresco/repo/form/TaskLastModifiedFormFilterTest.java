/*
 * Checks that saving a task form stamps lysewf:taskLastModified on the task with the time of the
 * save. It also checks that a save to a task id that does not exist answers 400.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class TaskLastModifiedFormFilterTest {

    @Test
    public void savingATaskFormStampsItsLastModifiedTime() {
        GenericActionTasks tasks = new GenericActionTasks();
        String taskId = tasks.taskOf(tasks.responsible());
        // One second before the save serves as the lower bound for the stamp.
        long before = System.currentTimeMillis() - 1000;
        formProcessor(tasks.responsible(), "task", taskId, new JSONObject().put("prop_bpm_comment", "half way")).expect(200);
        Date lastModified = (Date) tasks.task(taskId).getProperties().get(FormTestData.qname("lysewf:taskLastModified"));
        assertTrue(lastModified.getTime() >= before);

        formProcessor(tasks.responsible(), "task", "activiti$999999999", new JSONObject()).expect(400);
    }
}
