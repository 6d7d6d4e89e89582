/*
 * Handles completion of the ready-for-completion report task for an MCC package data list item. It
 * finds the item from an execution variable and, as the system user, sets the status to completion
 * for approval on both the task and the item. It then passes the task outcome to
 * postTaskTransitionActivity and calls copyTaskVariablesToExecutionScope.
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

public class ReportReadyForCompletionUserTaskCompleteListener extends MCCPackagesAbstractTaskListener {  
    private static final long serialVersionUID = -2254442682287909215L;

    private static final Logger LOGGER = Logger.getLogger(ReportReadyForCompletionUserTaskCompleteListener.class);
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }
        
        // getNodeRef throws a NullPointerException if the execution variable is missing, and the
        // cast fails if it holds another type.
        ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
        final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
        
        // The outcome is read here but used only by the transition call after the system-user
        // block.
        String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_READY_FOR_COMPLETION_USER_TASK_OUTCOME);
        
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // The status change runs as the system user, not as the user completing the task.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            
            @Override
            public Void doWork() throws Exception {
                // The status task variable must be set before the setProperty below, because that
                // call copies this task value onto the node.
                getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS,     LyseModel.MCCPackagesStatus.COMPLETION_FOR_APPROVAL.getValue());
                
                // Status is the only property written at this step.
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
