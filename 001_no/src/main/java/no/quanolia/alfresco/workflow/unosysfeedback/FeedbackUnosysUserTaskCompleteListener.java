/*
 * Handles completion of the feedback user task. It reads the related data list item from the
 * execution and the outcome from the task. Then, as the system user, it updates the status on a
 * SENT outcome, copies the task's feedback fields to the item and synchronizes attachments. After
 * that block it posts the transition activity and copies the task variables into the execution
 * scope.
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

public class FeedbackUnosysUserTaskCompleteListener extends AbstractFeedbackListTaskListener {

    private static final Logger logger = Logger.getLogger(FeedbackUnosysUserTaskCompleteListener.class);

    private static final long serialVersionUID = 3149831838337728180L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        final ActivitiScriptNode datalistFeedbackItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistFeedbacklistItem = datalistFeedbackItemScriptNode.getNodeRef();

        final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
                LyseWorkflowModel.PROP_UNOSYS_FEEDBACK_TASK_OUTCOME);
        if (logger.isTraceEnabled()) {
            logger.trace("Datalist item: " + datalistFeedbackItemScriptNode);
        }

        // The repository writes run as the system user, so they do not depend on the completing
        // user's permissions on the item.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // The constant is on the left of equals, so a null outcome simply skips the
                // branch. Only SENT changes the status; any other outcome keeps the status already
                // held in the task variable.
                if (LyseWorkflowModel.FeedbackUnosysUserTaskOutcome.SENT.getValue().equals(outcome)) {
                    // The status is set on the task as well as on the node, because
                    // copyFeedbackTaskVariablesToDatalistItem then copies the task's status
                    // variable onto the item and would otherwise overwrite SENT.
                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS,
                            LyseDatalistModel.FeedbackStatus.SENT.getValue());
                    nodeService.setProperty(datalistFeedbacklistItem,
                            LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, LyseDatalistModel.FeedbackStatus.SENT.getValue());

                }
                copyFeedbackTaskVariablesToDatalistItem(task);
                synchronizeAttachments(task);

                return null;

            }
        });
        if (logger.isTraceEnabled()) {
            logger.trace("Posting transition");
        }
        // Runs outside the system block, using the item and outcome read at the start.
        postTaskTransitionActivity(task, datalistFeedbacklistItem, outcome);
        // Done last, so the execution sees the status and attachment variables set above.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }

    }

}
