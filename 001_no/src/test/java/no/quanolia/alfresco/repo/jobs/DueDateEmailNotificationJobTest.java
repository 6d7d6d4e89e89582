package no.quanolia.alfresco.repo.jobs;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.junit.Assert;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;

import no.quanolia.alfresco.repo.Outbox;
import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/**
 * The due-date job, run by the module's Quartz scheduler with its configured job data (the cron
 * trigger fires it daily; here it is fired at once): a task due tomorrow gets a reminder mail to
 * its assignee, from the reminder template the module imports into the data dictionary.
 */
public class DueDateEmailNotificationJobTest extends ActionWorkflowTestSupport {

    @Test
    public void aTaskDueTomorrowGetsAReminder() throws Exception {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        NodeRef item = addItem("lysedl:genericActionList", "lyse:genericActionHeading", "Mend the gate",
                "lyse:genericActionDueDate", tomorrow(), "lyse:actionResponsibleUser", person(user("responsible")));
        startByWebScript(user("starter"), item);
        WorkflowTask task = onlyTask(user("responsible"), "lysewf:genericActionForActionUserTask");

        // The job is fired at once through the module's own scheduler, so it runs with its
        // configured job data instead of waiting for the daily cron trigger.
        Scheduler scheduler = (Scheduler) context.getBean("lyse.schedulerFactory");
        JobDetail job = (JobDetail) context.getBean("lyse.dueDateEmailNotificationJobDetail");
        scheduler.triggerJob(job.getKey());

        // The mail is polled for rather than read right after the call, because triggerJob only
        // hands the run to a scheduler thread.
        List<String> mails = Outbox.awaitMails(user("responsible") + "@example.com", "is soon due");
        // Exactly one reminder is expected, so a second run or a second matching mail fails the
        // test.
        Assert.assertEquals(1, mails.size());
        Assert.assertTrue(mails.get(0), mails.get(0).contains("Task: " + task.getTitle() + " is soon due."));
        Assert.assertTrue(mails.get(0), mails.get(0).contains("Hi " + user("responsible")));
        Assert.assertTrue(mails.get(0), mails.get(0).contains(task.getId()));
    }
}
