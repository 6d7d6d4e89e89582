/*
 * Completes the for-action QA task by marking both the task and the linked data list item as done,
 * adding the task comment to the item, and copying the task's QA fields and attachments onto it.
 * These repository writes run as the system user, so the completing user's own permissions on the
 * item do not apply. The timeline activity is posted and the task variables are copied to
 * execution scope afterwards, outside runAsSystem.
 */
package no.quanolia.alfresco.workflow.qalist;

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
public class ForActionUserTaskCompleteListener extends AbstractQAListTaskListener {
    private static final long serialVersionUID = 3790098245700370056L;
    private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNode datalistQaItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistQaListItem = datalistQaItemScriptNode.getNodeRef();

        // Get outcome
        final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_QALIST_FOR_ACTION_TASK_OUTCOME);

        // The outcome is read but not used inside this block. Review status becomes DONE whatever
        // the user chose, and the outcome only reaches the timeline entry posted below.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                // Set review status
                getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.DONE.getValue());
                // Status is written to the task variable and to the item. The task variable is set
                // first, so the copy step below writes DONE again rather than an older value.
                nodeService.setProperty(datalistQaListItem, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.DONE.getValue());

                // Add comment to comment data list
                String comment = (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT);
                // The comment is added before the QA fields are copied, so it is recorded even if
                // a later write in this block throws.
                addDatalistComment(datalistQaListItem, task, comment);

                // Make sure any properties set on task are copied to datalist item
                copyQAListTaskVariablesToDatalistItem(task);

                // RunAsWork requires a return value; nothing is returned here.
                return null;
            }
        });

        // Add timeline item.
        postTaskTransitionActivity(task, datalistQaListItem, outcome);

        // Store used workflow variables on execution
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
