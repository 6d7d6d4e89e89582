/*
 * Test fixture shared by the task form tests. Its constructor builds a site, an item and a started
 * workflow, and its accessors look up users and tasks by role. taskOf and task run as system, so
 * they work after the constructor has cleared the security context.
 */
package no.quanolia.alfresco.repo.form;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.junit.Assert;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/** A generic action list item in a new site with its workflow started: the responsible user's task is next. */
class GenericActionTasks extends ActionWorkflowTestSupport {

    final NodeRef item;
    final String workflowId;

    GenericActionTasks() {
        createSite("SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        item = createItem("lysedl:genericActionList", "lyse:genericActionDueDate", tomorrow(), "lyse:actionResponsibleUser",
                person(user("responsible")));
        workflowId = start(user("starter"), item);
        // Clears whatever security context the setup left in place, so each later call must pick
        // its own user or run as system.
        AuthenticationUtil.clearCurrentSecurityContext();
    }

    String starter() {
        return user("starter");
    }

    String responsible() {
        return user("responsible");
    }

    /** The id of the user's only task in progress. */
    String taskOf(String user) {
        return AuthenticationUtil.runAsSystem(() -> {
            // Assigned in-progress tasks and pooled tasks are merged into one list, so a task held
            // by the user and a task offered to a pool the user belongs to both count. Any count
            // other than exactly one fails the assertion.
            List<WorkflowTask> tasks = new ArrayList<WorkflowTask>(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
            tasks.addAll(workflowService.getPooledTasks(user));
            Assert.assertEquals("tasks of " + user, 1, tasks.size());
            return tasks.get(0).getId();
        });
    }

    WorkflowTask task(String taskId) {
        return AuthenticationUtil.runAsSystem(() -> workflowService.getTaskById(taskId));
    }
}
