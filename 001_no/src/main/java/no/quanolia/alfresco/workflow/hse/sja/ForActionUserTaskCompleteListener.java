/*
 * Handles completion of the SJA for-action user task. It reads the related data-list item and the
 * task's outcome, then, as the system user, marks both the task and the item DONE. Still as the
 * system user, it copies the task fields onto the item and syncs the attachments. Finally it runs
 * the inherited post-transition step with the outcome and copies the outcome onto the execution.
 */
package no.quanolia.alfresco.workflow.hse.sja;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForActionUserTaskCompleteListener extends AbstractSjaTaskListener {
	private static final long serialVersionUID = 8378649560245501163L;

	private static final Logger LOGGER = Logger.getLogger(ForActionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		final ActivitiScriptNode datalistSjalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistSjaListItem = datalistSjalistItemScriptNode.getNodeRef();

		// The outcome is read from the task before any other work, so later steps all use the same
		// value.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SJA_FOR_ACTION_TASK_OUTCOME);
		AuthenticationUtil.RunAsWork<Object> work = new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// Update status
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_HSE_SJA_STATUS, LyseModel.SJAStatus.DONE.getValue());
				nodeService.setProperty(datalistSjaListItem, LyseModel.PROP_HSE_SJA_STATUS, LyseModel.SJAStatus.DONE.getValue());

				copySjaTaskVariablesToDatalistItem(task);

				// update document association
				synchronizeAttachments(task);
				return null;
			}
		};
		// runAsSystem runs the block with system rights and restores the caller's identity
		// afterwards. The writes therefore do not depend on the completing user's permissions.
		AuthenticationUtil.runAsSystem(work);

		// Runs after the system block, under the completing user's identity again.
		postTaskTransitionActivity(task, datalistSjaListItem, outcome);

		// Set the outcome on the execution as well
		task.getExecution().setVariable(
				getLyseWorkflowUtil().getWorkflowQNameConverter()
						.mapQNameToName(LyseWorkflowModel.PROP_SJA_FOR_ACTION_TASK_OUTCOME), outcome);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
