/*
 * Handles completion of the user task that reports FAT as finished for an MCC package data list
 * item. It finds the item through an execution variable, then as the system user forces the status
 * to FAT for approval and copies the FAT forecast, MC planned, MC forecast and status task values
 * onto the item. It then passes the task's outcome to postTaskTransitionActivity and finally calls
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

public class ReportFATFinishedUserTaskCompleteListener extends MCCPackagesAbstractTaskListener {  
    private static final long serialVersionUID = -7002890294685151761L;

    private static final Logger LOGGER = Logger.getLogger(ReportFATFinishedUserTaskCompleteListener.class);
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }
        
        // The execution variable must hold an ActivitiScriptNode; if it is absent, getNodeRef
        // below throws a NullPointerException, and any other type fails the cast.
        ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
        final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
        
        // The outcome is read from task scope and only handed to postTaskTransitionActivity; it
        // has no effect on what is written to the node.
        String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME);
                
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // The status change and the node writes run under the system user rather than the user
        // completing the task.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            
            @Override
            public Void doWork() throws Exception {
                // The status task variable is overwritten first because the last setProperty below
                // reads it back, so the node's status always ends up as the FAT for approval
                // value, whatever status the task held before.
                getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS,     LyseModel.MCCPackagesStatus.FAT_FOR_APPROVAL.getValue());
                
                // Each value is taken from the task variable of the same name and cast to
                // Serializable, so a task value of any other type fails here with a
                // ClassCastException.
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST,  (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST));
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_MC_PLANNED,    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_MC_FORECAST,   (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_STATUS,        (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS));
                
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
        
        postTaskTransitionActivity(task, datalistItem, outcome);
        
        // This call comes after the status task variable was overwritten, so the task variables it
        // receives include the new status.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
