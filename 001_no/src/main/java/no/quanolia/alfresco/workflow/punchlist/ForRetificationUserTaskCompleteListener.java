/*
 * Runs when the ForRetification task completes. As the system user, it maps the outcome to a
 * review status and writes it to both the task variable and the data list item. It then appends
 * the task comment and copies the punch fields and attachments across. Afterwards the inherited
 * post-transition step runs with the outcome, and the task variables are copied to execution
 * scope.
 */
package no.quanolia.alfresco.workflow.punchlist;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForRetificationUserTaskCompleteListener extends AbstractPunchlistTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;

	private static final Logger logger = Logger.getLogger(ForRetificationUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();

		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
				LyseWorkflowModel.PROP_PUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// FOR_VERIFICATION maps to DONE and CLOSED maps to CLOSED. Any other or null
				// outcome leaves the review status unchanged, but the comment and the field copy
				// still run. Calling equals on the constant means a null outcome does not throw.
				if (LyseWorkflowModel.PunchlistForRetificationUserTaskOutcome.FOR_VERIFICATION.getValue().equals(
						outcome)) {

					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.DONE.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.DONE.getValue());
				} else if (LyseWorkflowModel.PunchlistForRetificationUserTaskOutcome.CLOSED.getValue().equals(outcome)) {

					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.CLOSED.getValue());
				}

				addDatalistComment(datalistPunchlistItem, task, (String) workflowUtil.getTaskVar(task,
						WorkflowModel.PROP_COMMENT));

				// This copy writes the task's review status back onto the item, so the task
				// variable set above must match the node value or it would undo it.
				copyPunchlistTaskVariablesToDatalistItem(task);

				return null;
			}
		});

		// Called after the system-user block, so it runs under the current authentication with the
		// raw outcome.
		postTaskTransitionActivity(task, datalistPunchlistItem, outcome);

		// Runs last so that the status chosen above reaches the execution scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
