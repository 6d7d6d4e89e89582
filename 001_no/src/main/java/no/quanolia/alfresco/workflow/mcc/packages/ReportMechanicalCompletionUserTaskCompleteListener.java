/*
 * Handles completion of the mechanical completion report task for an MCC package data list item.
 * It finds the item through an execution variable, then as the system user sets the status to
 * mechanical completion for approval and writes the MC forecast and status task values onto the
 * item. The task outcome then goes to postTaskTransitionActivity, followed by
 * copyTaskVariablesToExecutionScope.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ReportMechanicalCompletionUserTaskCompleteListener extends MCCPackagesAbstractTaskListener {  
    private static final long serialVersionUID = 2184871949510724773L;

    private static final Logger LOGGER = Logger.getLogger(ReportMechanicalCompletionUserTaskCompleteListener.class);
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // A missing execution variable makes getNodeRef below throw a NullPointerException; a
        // value of another type fails the cast.
        ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
        final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
        
        // This outcome variable is specific to this task and only feeds the transition step after
        // the node writes.
        String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME);
            
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // The block runs as the system user, so the writes are made under that identity, not the
        // completing user's.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            
            @Override
            public Void doWork() throws Exception {
                // Setting the task status before the writes matters: the status setProperty below
                // reads this same task variable, so the node receives the mechanical completion
                // for approval value.
                getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS,     LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL.getValue());
                
                // Only the MC forecast and status are saved at this step; the other forecast
                // values are left unchanged on the node.
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_MC_FORECAST,   (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_STATUS,        (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS));
                
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
               
        postTaskTransitionActivity(task, datalistItem, outcome);
        
        // This call comes after the status overwrite, so the task variables it receives include
        // the new status.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
                
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
