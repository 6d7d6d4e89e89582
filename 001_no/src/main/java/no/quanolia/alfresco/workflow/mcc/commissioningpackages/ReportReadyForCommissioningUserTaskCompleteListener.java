/*
 * Handles completion of the report-ready-for-commissioning task. When the outcome is commissioning
 * for approval, it sets the status task variable to match. It then writes the current status onto
 * the related data list item as the system user, posts the transition activity, and copies the
 * task variables to the execution. Unlike the approval listeners, it never resumes the MC package
 * workflows.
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

public class ReportReadyForCommissioningUserTaskCompleteListener extends AbstractCommissioningPackagesTaskListener {
    private static final long serialVersionUID = 1319849074290870702L;
    private static final Logger LOGGER = Logger.getLogger(ReportReadyForCommissioningUserTaskCompleteListener.class);
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // Get Datalist item nodeRef
        ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // The related data list item is stored on the execution, not the task. It is read here so
        // the same node is used for the property write and the activity post.
        final NodeRef datalistItem = relatedDatalistItem.getNodeRef();

        // get outcome
        final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_REPORT_READY_FOR_COMMISSIONING_USER_TASK_OUTCOME);
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
        // Only the commissioning-for-approval outcome changes the status. Any other outcome writes
        // back whatever status the task already held.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // check task outcome
                if (LyseWorkflowModel.MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome.COMMISSIONING_FOR_APPROVAL.getValue().equals(outcome)) {
                    //Set status as "Commissioning for approval"
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.COMMISSIONING_FOR_APPROVAL.getValue());
                }

                // set the status of the datalist item
                nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, (Serializable)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Post the task transition activity
        postTaskTransitionActivity(task, datalistItem, outcome);
        
        // The copy comes after the status update so that the execution sees the status set above.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
