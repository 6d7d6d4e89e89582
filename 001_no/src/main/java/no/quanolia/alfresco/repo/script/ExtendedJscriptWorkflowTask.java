/*
 * Wraps a workflow task for server-side scripts and adds the id of the workflow instance the task
 * belongs to. It keeps its own copy of the service registry so it can look up the task again when
 * asked.
 */
package no.quanolia.alfresco.repo.script;

import org.alfresco.repo.workflow.jscript.JscriptWorkflowTask;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.mozilla.javascript.Scriptable;

public class ExtendedJscriptWorkflowTask extends JscriptWorkflowTask {

    /**
     * Same registry passed to the parent constructor, kept here because getWorkflowId needs the
     * workflow service.
     */
    private ServiceRegistry serviceRegistry;

    public ExtendedJscriptWorkflowTask(WorkflowTask task, ServiceRegistry serviceRegistry, Scriptable scope)
    {
        super(task, serviceRegistry, scope);
        this.serviceRegistry = serviceRegistry;
    }

    public String getWorkflowId(){
        // Looks the task up again by its id on every call, then follows task to path to instance
        // to reach the workflow instance id.
        return serviceRegistry.getWorkflowService().getTaskById(super.getId()).getPath().getInstance().getId();
    }
}
