/*
 * Completes the for-verification QA task by turning its outcome into a review status on both the
 * task and the linked data list item. A RETURN outcome sets status RETURN and, when the user
 * changed the due date, stores the new date on the execution and the item. A CLOSE outcome sets
 * status COMPLETED, and any other outcome leaves the status as it was. In every case the comment
 * is added and the QA fields and attachments are copied as the system user. After that, the
 * timeline activity is posted and the task variables are copied to the execution.
 */
package no.quanolia.alfresco.workflow.qalist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * This listener is called when a user task is completed.
 */
public class ForVerificationUserTaskCompleteListener extends AbstractQAListTaskListener {
    private static final long serialVersionUID = 3790098245700370056L;
    private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNode datalistQAItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistQAItem = datalistQAItemScriptNode.getNodeRef();

        // Get outcome
        final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_QALIST_FOR_VERIFICATION_TASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // Get due date before user may update it
                Date previousDueDate = (Date)nodeService.getProperty(datalistQAItem, LyseModel.PROP_QA_DUE_DATE);
                // The item still holds the old date at this point, because
                // copyQAListTaskVariablesToDatalistItem, which overwrites the item's due date from
                // the task, runs only at the end of this block.
                Date dueDate = (Date)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_DUE_DATE);

                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Previous due date: %s, due date: %s", previousDueDate, dueDate));
                }

                // Set review status according to outcome
                if (LyseWorkflowModel.QAListForVerificationUserTaskOutcome.RETURN.getValue().equals(outcome)) {
                    // The constant is compared first, so a null outcome matches neither branch and
                    // leaves the review status unchanged.
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.RETURN.getValue());
                    nodeService.setProperty(datalistQAItem, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.RETURN.getValue());

                    // Set due date if changed
                    if (dueDate != null && !dueDate.equals(previousDueDate)) {
                        // The execution variable is updated too, because
                        // ForActionUserTaskCreateListener reads the due date from the execution
                        // when it sets the next for-action task's due date. If the item held one
                        // date and the task holds a different one, both are updated. A null or
                        // unchanged date skips this step.
                        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_QA_DUE_DATE, dueDate);
                        nodeService.setProperty(datalistQAItem, LyseModel.PROP_QA_DUE_DATE, dueDate);
                    }
                } else if (LyseWorkflowModel.QAListForVerificationUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
                    // CLOSE maps to COMPLETED, while the for-action listener uses DONE, so the
                    // item's status shows which task last finished it.
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.COMPLETED.getValue());
                    nodeService.setProperty(datalistQAItem, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.COMPLETED.getValue());
                }

                // Add comment to comment data list
                String comment = (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT);
                // The comment is recorded whatever the outcome, including outcomes that matched
                // neither branch above.
                addDatalistComment(datalistQAItem, task, comment);

                 // Make sure any properties set on task are copied to datalist item
                copyQAListTaskVariablesToDatalistItem(task);

                // RunAsWork requires a return value; nothing is returned here.
                return null;
            }
        });

        // Add timeline item.
        postTaskTransitionActivity(task, datalistQAItem, outcome);

        // Store used workflow variables on execution
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
