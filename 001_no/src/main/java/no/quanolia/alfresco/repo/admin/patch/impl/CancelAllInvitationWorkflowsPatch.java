/*
 * Cancels every active workflow instance started from the invitation definition name, across all
 * deployed versions of that definition, and reports how many were cancelled. The work runs inside
 * a system run-as block: it first gathers the active instances for each definition version and
 * then cancels them one by one. The count comes back out of the block and becomes the patch result
 * text. The workflow service must be injected through the setter before the patch runs.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;

public class CancelAllInvitationWorkflowsPatch extends AbstractPatch 
{
    /**
     * Looked up with getAllDefinitionsByName, so each deployed version under this one name is
     * covered, not only the latest.
     */
    private final static String INVITATION_DEFINITION = "activiti$activitiInvitationNominated";
    
    private WorkflowService workflowService;
    
    
    @Override
    protected String applyInternal() throws Exception
    {
        int deletedWorkflows = 0;
        // Runs as the system user so instances started by any user can be listed and cancelled;
        // the block returns an Object holding an Integer, which this cast unboxes.
        deletedWorkflows = (Integer)AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
        {
            @Override
            public Object doWork() throws Exception
            {
                int counter = 0;
                // Instances from every definition version are all collected here before the first
                // cancel is issued.
                List<WorkflowInstance> workflows = new ArrayList<WorkflowInstance>();
                List<WorkflowDefinition> wfDefinitions = workflowService.getAllDefinitionsByName(INVITATION_DEFINITION);
                for (WorkflowDefinition wfDefinition : wfDefinitions)
                {
                    workflows.addAll(workflowService.getActiveWorkflows(wfDefinition.getId()));
                }
                
                for (WorkflowInstance workflow : workflows)
                {
                    try
                    {
                        // A cancel that throws is not counted and the loop carries on, so 3
                        // instances found with 1 failing gives "Deleted: 2 workflows.".
                        workflowService.cancelWorkflow(workflow.getId());
                        counter++;
                    }
                    catch (Exception e)
                    {
                    }
                }
                return counter;
            }
        });
        StringBuilder resultMessageBuilder = new StringBuilder();
        resultMessageBuilder.append("Deleted: ");
        resultMessageBuilder.append(deletedWorkflows);
        resultMessageBuilder.append(" workflows.");
        return resultMessageBuilder.toString();
    }


    public void setWorkflowService(WorkflowService workflowService)
    {
        this.workflowService = workflowService;
    }
}
