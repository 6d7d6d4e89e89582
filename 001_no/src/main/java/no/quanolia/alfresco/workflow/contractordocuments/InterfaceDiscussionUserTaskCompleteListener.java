/*
 * Runs when the interface discussion user task completes. It runs as the system user to link any
 * task attachments to the related datalist item and then lock them. After that it calls
 * postTaskTransitionActivity with the task's standard outcome variable.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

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
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) logger.trace("Execute");

        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // Declared final because the anonymous RunAsWork below captures it, together with
        // attachments.
        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
        final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // With no attachment list, the system block is skipped entirely, so no association or lock
        // happens. The transition step below still runs.
        if (attachments != null) {
        	// Running as system lets the association and the locking succeed whatever permissions
        	// the completing user has on the item or the attachments.
        	AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
        		@Override
        		public Object doWork() throws Exception {
                    associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                    // Lock attachments
                    workflowUtil.lockNodes(attachments);
                    return null;
                }
        	});
        }

        // The outcome comes from the task's bpm outcome variable and is handed on only after the
        // attachment step has finished.
        postTaskTransitionActivity(task, datalistCdlItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

        if (logger.isTraceEnabled()) logger.trace("End");
    }
}
