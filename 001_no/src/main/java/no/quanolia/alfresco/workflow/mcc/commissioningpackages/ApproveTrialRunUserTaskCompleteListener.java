/*
 * Handles completion of the approve-trial-run task. Only an approved outcome changes the package
 * status, setting it to ready for take over and resuming the linked MC package workflows. Whatever
 * the outcome, the current status task variable is then written to the related data list item as
 * the system user. After that the transition activity is posted and the task variables are copied
 * to the execution.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ApproveTrialRunUserTaskCompleteListener extends AbstractCommissioningPackagesTaskListener {
    private static final long serialVersionUID = -1955469802059402750L;
    private static final Logger LOGGER = Logger.getLogger(ApproveTrialRunUserTaskCompleteListener.class);
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // Get Datalist item nodeRef
        ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistItem = relatedDatalistItem.getNodeRef();

        // get outcome
        final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_TRIAL_RUN_USER_TASK_OUTCOME);
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
        // Runs as the system user, so the status write and the signals to other workflows do not
        // depend on the completing user's rights.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // Example: APPROVED sets READY_FOR_TAKE_OVER and signals each MC package workflow.
                // Any other outcome leaves the status variable as it was, and the item is written
                // with that earlier value.
                if (LyseWorkflowModel.MCCCommissioningPackagesApproveTrialRunUserTaskOutcome.APPROVED.getValue().equals(outcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue());

                    resumeMCCPackagesWorkflows(task);
                }
                
                // Set the status of the datalist item
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, (Serializable)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Post the task transition activity
        postTaskTransitionActivity(task, datalistItem, outcome);
        
        // Copies the task variables to the execution after the status update, so later process
        // steps read the new value.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
