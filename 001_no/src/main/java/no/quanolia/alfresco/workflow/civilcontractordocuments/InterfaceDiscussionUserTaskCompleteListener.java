/*
 * On completion of an interface discussion task it links any task attachments to the related
 * datalist item's attachments association and locks them, both under the system user. It then
 * passes the bpm outcome variable to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class InterfaceDiscussionUserTaskCompleteListener extends AbstractTaskListener {

	private static final Logger logger = Logger
			.getLogger(InterfaceDiscussionUserTaskCompleteListener.class);
	private static final long serialVersionUID = -2786402736909406132L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// The item comes from the execution variable, so every discussion task in one process
		// points at the same datalist item.
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), 
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// With no attachment list on the task, nothing is linked or locked and control goes
		// straight to the transition step.
		if (attachments != null) {
			// Associate the uploaded files with the model
			AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
				public Object doWork() throws Exception {
					// Associate the uploaded files with the model
					associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

					// Lock the attachments
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}

		// Runs whether or not attachments were present; the outcome is the standard bpm outcome
		// task variable.
		postTaskTransitionActivity(task, datalistCdlItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
