/*
 * Runs when the interface discussion task completes. It takes any attachments added on the task,
 * associates them with the related datalist item and locks them, all with system authority. It
 * then hands the task's chosen outcome to postTaskTransitionActivity for the follow-up step. The
 * datalist item is read from the process variable that the start listener expects to be set.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class InterfaceDiscussionUserTaskCompleteListener extends AbstractTaskListener {

    private static final long serialVersionUID = -4536570489942429034L;

    private static final Logger logger = Logger.getLogger(InterfaceDiscussionUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        // A missing related-item variable makes getNodeRef throw a NullPointerException before any
        // attachment is handled.
        ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

        // Attachments
        final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task,
                LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // With no attachments variable on the task, the system block is skipped and only the
        // transition step runs.
        if (attachments != null) {
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

                @Override
                public Object doWork() throws Exception {
                    // Association happens before locking, so the nodes are already linked to the
                    // item when they become locked.
                    associateToDatalist(datalistEngItem, attachments.getNodeReferences(),
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                    return null;
                }
            });
        }

        // The outcome is the value of the task's outcome property cast to String, as chosen when
        // the task was completed.
        postTaskTransitionActivity(task, datalistEngItem,
                (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
