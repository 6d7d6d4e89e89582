/*
 * Runs when the for-action task completes. As the system user, it sets the punch review status to
 * DONE in both the task variables and the data list item, appends the task comment, and copies the
 * punch fields and attachments onto the item. It then runs the inherited post-transition step with
 * the task outcome. Last, it copies the task variables to execution scope.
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

public class ForActionUserTaskCompleteListener extends AbstractPunchlistTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;

	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();

		// The outcome does not choose the status, which is DONE for any outcome; it is only passed
		// to postTaskTransitionActivity.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
				LyseWorkflowModel.PROP_PUNCHLIST_FOR_ACTION_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {

				// The task variable must be set as well as the node, because
				// copyPunchlistTaskVariablesToDatalistItem later writes the task's review status
				// onto the item again.
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS,
						LyseModel.PunchReviewStatus.DONE.getValue());
				nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
						LyseModel.PunchReviewStatus.DONE.getValue());

				addDatalistComment(datalistPunchlistItem, task, (String) workflowUtil.getTaskVar(task,
						WorkflowModel.PROP_COMMENT));

				copyPunchlistTaskVariablesToDatalistItem(task);
				return null;
			}
		});

		// Runs after the system-user block, so it runs under the current authentication.
		postTaskTransitionActivity(task, datalistPunchlistItem, outcome);

		// Runs last so that the DONE status set on the task reaches the execution scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
