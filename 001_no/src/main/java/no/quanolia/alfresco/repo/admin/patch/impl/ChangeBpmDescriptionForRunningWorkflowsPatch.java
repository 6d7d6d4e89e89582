/*
 * Rewrites the description of tasks in every active workflow so it matches the description built
 * from each task's related data-list item. Each active instance is queried for its tasks. A task
 * is skipped when it has no related item or the item node no longer exists. Otherwise the
 * description from LyseWorkflowService is written into both the task description and the workflow
 * description property, and the whole property map is saved back. The result message carries the
 * number of tasks updated, not the number of workflows.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class ChangeBpmDescriptionForRunningWorkflowsPatch extends AbstractPatch
{
    private static final Logger logger = Logger.getLogger(ChangeBpmDescriptionForRunningWorkflowsPatch.class);
    /**
     * I18N key for the result text; it takes one argument, the updated task count.
     */
    private static final String MSG_SUCCESS = "patch.changeBpmDescriptionForRunningWorkflows.result";
    
    protected WorkflowService workflowService;
    protected LyseWorkflowService lyseWorkflowService;
    
    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService)
    {
        this.lyseWorkflowService = lyseWorkflowService;
    }
    
    public void setWorkflowService(WorkflowService workflowService)
    {
        this.workflowService = workflowService;
    }
    
    /**
     * Stops the patch before it runs if either service was not injected, instead of failing later
     * on a null call.
     */
    @Override
    protected void checkProperties()
    {
        super.checkProperties();
        
        checkPropertyNotNull(workflowService, "workflowService");
        checkPropertyNotNull(lyseWorkflowService, "lyseWorkflowService");
    }
    
    @Override
    protected String applyInternal() throws Exception
    {
        // No definition filter: active instances of every workflow definition are visited, and
        // tasks without a related item are skipped further down.
        List<WorkflowInstance> activeWorkflows = workflowService.getActiveWorkflows();
        logger.info("Found " + activeWorkflows.size() + " active workflows. Updating bpm_description to new names in all tasks");
        int count = 0;
        for (WorkflowInstance wf : activeWorkflows)
        {
            String workflowId = wf.getId();
            WorkflowTaskQuery query = new WorkflowTaskQuery();
            // Limits the task query to the one workflow instance being visited.
            query.setProcessId(workflowId);
            List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
            for (WorkflowTask task : tasks)
            {
                Map<QName, Serializable> properties = task.getProperties();
                // The related data-list item is read from the task's own property map under the
                // association QName; tasks that never had it set give null here.
                NodeRef nodeRef =(NodeRef) properties.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
                if(nodeRef == null)
                {
                    logger.info("no datalist item related to workflow task, continue...");
                    continue;
                }
                
                // The stored reference can outlive its node, so a deleted item is skipped instead
                // of being passed on for a description.
                if(!nodeService.exists(nodeRef))
                {
                    logger.info("non-existing node ref: " + nodeRef + " continue...");
                    continue;
                }
                
                String bpmDescription = lyseWorkflowService.getWorkflowDescription(nodeRef);
                // The same text goes into both properties so the task and workflow descriptions
                // stay equal.
                properties.put(WorkflowModel.PROP_DESCRIPTION, bpmDescription);
                properties.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, bpmDescription);
                // The full property map, with only the two descriptions changed, is written back;
                // the null arguments add and remove no associations.
                workflowService.updateTask(task.getId(), properties, null, null);
                // Counts tasks, so a workflow with 3 updated tasks adds 3.
                count++;
            }
        }
        String msg = I18NUtil.getMessage(MSG_SUCCESS,new Object[]{Integer.valueOf(count)});
        return msg;
    }

}
