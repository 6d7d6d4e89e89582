/*
 * Handles completion of the approve-commissioning-complete task. It maps the user's outcome and
 * the trial run flag to a new package status in the task variables, and writes the status and flag
 * onto the related data list item as the system user. An approved outcome without a trial run also
 * resumes the linked MC package workflows. Afterwards it posts the transition activity and copies
 * the task variables to the execution.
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

public class ApproveCommissioningCompleteUserTaskCompleteListener extends AbstractCommissioningPackagesTaskListener {
    private static final long serialVersionUID = -213804812230289860L;
    private static final Logger LOGGER = Logger.getLogger(ApproveCommissioningCompleteUserTaskCompleteListener.class);
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // Get Datalist item nodeRef
        ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistItem = relatedDatalistItem.getNodeRef();

        // get outcome
        final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_COMMISSIONING_COMPLETE_USER_TASK_OUTCOME);
        // Node service is fetched here, outside the run-as block, so the anonymous class can
        // capture it as a final local.
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
        // Every status and node write below runs as the system user, whatever the permissions of
        // the user who completed the task.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                
                // The trial run task variable must be set. Unboxing it with booleanValue fails if
                // it is null.
                Boolean trialRun = ((Boolean) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN)).booleanValue();
                // Example: APPROVED with trial run true sets TRIAL_RUN_FOR_APPROVAL. APPROVED with
                // trial run false sets READY_FOR_TAKE_OVER and resumes the MC package workflows.
                // REJECTED sets COMMISSIONING_REJECTED. Any other outcome leaves the status
                // variable unchanged.
                if (LyseWorkflowModel.MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome.APPROVED.getValue().equals(outcome)) {
                    if (trialRun) {
                        getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.TRIAL_RUN_FOR_APPROVAL.getValue());
                    } else {
                        getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue());

                        resumeMCCPackagesWorkflows(task);
                    }
                } else if (LyseWorkflowModel.MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome.REJECTED.getValue().equals(outcome)) {
                
                    //Set status as "Commissioning rejected"
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.COMMISSIONING_REJECTED.getValue());
                }                
                // Set the status and trial run of the datalist item
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN, trialRun);
                // Reads the status back from the task variable, so the branch above must run
                // first. With an unmatched outcome, the item gets the status the task already
                // held.
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, (Serializable)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Post the task transition activity
        postTaskTransitionActivity(task, datalistItem, outcome);
        
        // Copies the task variables to the execution last, so the status just set can be seen by
        // later steps of the process.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
}
