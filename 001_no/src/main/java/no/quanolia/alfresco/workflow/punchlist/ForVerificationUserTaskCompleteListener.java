/*
 * Runs when the for-verification task completes. As the system user, it maps the outcome to a
 * review status, which is stored both as a task variable and on the data list item. For the
 * outcomes that allow it, it also accepts a changed due date from the task. It then appends the
 * task comment and copies the punch fields and attachments. Afterwards the inherited
 * post-transition step and the copy of task variables to execution scope run in that order.
 */
package no.quanolia.alfresco.workflow.punchlist;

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

public class ForVerificationUserTaskCompleteListener extends AbstractPunchlistTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;

	private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCompleteListener.class);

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
				LyseWorkflowModel.PROP_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME);

		// The outcome is read before the block and captured as a final local so the anonymous work
		// can use it.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// Retrieve due date (if any) directly from the datalist node
				Date previousDueDate = (Date) nodeService.getProperty(datalistPunchlistItem,
						LyseModel.PROP_PUNCH_DUE_DATE);
				// Retrieve due date (if any) from task variables (potentially
				// updated in task variable by end user/client)
				Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_PUNCH_DUE_DATE);

				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Previous due date: %s, due date: %s", previousDueDate, dueDate));
				}

				// CLOSED_WITH_COMMENTS maps to CLOSED_WITH_COMMENTS and RETURN maps to FOR_ACTION,
				// and both may update the due date. CLOSED maps to CLOSED and never touches the
				// due date. Any other or null outcome changes neither.
				if (LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue().equals(
						outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.CLOSED_WITH_COMMENTS.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.CLOSED_WITH_COMMENTS.getValue());

					// A new due date is applied only when the task gives a non-null date that
					// differs from the node's. For example, node D1 and task D1 write nothing,
					// while node D1 and task D2 write D2 to both places. A null task date never
					// clears the stored one.
					if (dueDate != null && (!dueDate.equals(previousDueDate))) {
						// The execution variable is updated because the create listeners read the
						// due date from execution scope.
						getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_PUNCH_DUE_DATE,
								dueDate);

						nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_DUE_DATE, dueDate);
					}
				} else if (LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome.CLOSED.getValue()
						.equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.CLOSED.getValue());
				} else if (LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome.RETURN.getValue()
						.equals(outcome)) {
					// FOR_ACTION sends the item back for action, and the create listener there
					// picks up any due date set in this branch.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.FOR_ACTION.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
							LyseModel.PunchReviewStatus.FOR_ACTION.getValue());

					// Same rule as in the CLOSED_WITH_COMMENTS branch: only a non-null date that
					// differs from the stored one is written.
					if (dueDate != null && (!dueDate.equals(previousDueDate))) {
						getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_PUNCH_DUE_DATE,
								dueDate);
						nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_DUE_DATE, dueDate);
					}
				}

				addDatalistComment(datalistPunchlistItem, task, (String) workflowUtil.getTaskVar(task,
						WorkflowModel.PROP_COMMENT));

				// Writes the task's review status onto the item again, so it must come after the
				// task variable is set above.
				copyPunchlistTaskVariablesToDatalistItem(task);

				return null;
			}
		});

		// Called outside the system-user block, under the current authentication.
		postTaskTransitionActivity(task, datalistPunchlistItem, outcome);

		// Runs last so that the status and due date changes made above reach the execution scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
