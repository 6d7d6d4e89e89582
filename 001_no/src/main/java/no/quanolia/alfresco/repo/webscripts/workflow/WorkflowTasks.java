/*
 * Serves the task ids of one workflow, taken from the workflowId template variable, as the tasks
 * list in the model. It queries the workflow service with only the process id set. It drops tasks
 * named lysewf:shareForCommenting or lysewf:shareForInformation and keeps the query's order for
 * the rest.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Returns the ids of a workflow's tasks, excluding the share for commenting and share for information tasks.
 *
 */
public class WorkflowTasks extends DeclarativeWebScript implements
        InitializingBean {
    /**
     * Set through setWorkflowService; afterPropertiesSet stops bean start-up when it is missing.
     */
    protected WorkflowService workflowService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String workflowId = templateVars.get("workflowId");
        Map<String, Object> result = new HashMap<String, Object>(1);
        List<String> filteredTasks = new ArrayList<String>();
        
        WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);

        // Only the process id is set on the query, so any other filtering comes from the query's
        // defaults. A missing workflowId leaves the process id null.
        List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
        
        for (WorkflowTask task : tasks) {            
            if (!StringUtils.equals("lysewf:shareForCommenting", task.getName())
                    && !StringUtils.equals("lysewf:shareForInformation", task.getName())) {
                // Only the task id goes into the model, not the task itself.
                filteredTasks.add(task.getId());
            }            
        }
        
        result.put("tasks", filteredTasks);
        return result;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void afterPropertiesSet() throws Exception {
        Assert.notNull(workflowService);
    }
}
