/*
 * Handles completion of the approval user task in the feedback workflow, reading the outcome from
 * its own task variable. CLOSE and RETURN each map to the matching data list status, and any other
 * value leaves the status as the task variable holds it. As the system user it writes the status,
 * copies the feedback fields to the item and synchronizes attachments. It then posts the
 * transition activity and copies the task variables to the execution.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class UnosysFeedbackForApprovalUserTaskCompleteListener extends AbstractFeedbackListTaskListener {

    private static final Logger logger = Logger.getLogger(UnosysFeedbackForApprovalUserTaskCompleteListener.class);

    private static final long serialVersionUID = 6028809770317328417L;

    @Override
    public void notifyInternal(final DelegateTask task) {

        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        ActivitiScriptNode datalistFeedbackItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        final NodeRef datalistFeedbaklistItem = datalistFeedbackItemScriptNode.getNodeRef();
        final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
                LyseWorkflowModel.PROP_UNOSYS_FEEDBACK_FOR_APPROVAL_TASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // The status goes to both the task variable and the node, so the copy step after
                // the branches writes the chosen status and not the form's earlier one. A null
                // outcome falls through both branches.
                if (LyseWorkflowModel.UnosysFeedbackForApprovalUserTaskOutcome.CLOSE.getValue().equals(outcome)) {

                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS,
                            LyseDatalistModel.FeedbackStatus.CLOSE.getValue());
                    nodeService.setProperty(datalistFeedbaklistItem,
                            LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, LyseDatalistModel.FeedbackStatus.CLOSE.getValue());

                } else if (LyseWorkflowModel.UnosysFeedbackForApprovalUserTaskOutcome.RETURN.getValue().equals(outcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS,
                            LyseDatalistModel.FeedbackStatus.RETURN.getValue());
                    nodeService.setProperty(datalistFeedbaklistItem,
                            LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, LyseDatalistModel.FeedbackStatus.RETURN.getValue());

                }
                if (logger.isTraceEnabled()) {
                    // Logs the raw outcome string, not the status value that was stored.
                    logger.trace("New status: " + outcome);
                }

                copyFeedbackTaskVariablesToDatalistItem(task);
                synchronizeAttachments(task);

                return null;
            }
        });
        // Called with the outcome even when it matched neither branch.
        postTaskTransitionActivity(task, datalistFeedbaklistItem, outcome);
        // Runs after the system block, so the execution receives the updated status and attachment
        // variables.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }

    }

}
