/*
 * Runs when the for-closing user task completes. It marks the execution as half complete. Then, as
 * the system user, it updates the task and responsible-user association through an inherited
 * helper, maps the chosen outcome to the item's review status, syncs attachments and copies task
 * fields onto the data list item. It then posts the transition for the outcome and copies task
 * variables to the execution.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCompleteListener extends AbstractActionTaskListener {
	private static final long serialVersionUID = -3996838193444040401L;
	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("execute");
		
		// Set to 50 before the outcome is read, so it applies whichever way the task ends.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50); 

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ACTION_WITH_PROJECT_FOR_CLOSING_TASK_OUTCOME);
		
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
		        setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, LyseModel.ASSOC_ACTION_WITH_PROJECT_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, ContentModel.PROP_USERNAME);
		        
				// Each status is set both as a task variable, which the copy at the end carries to
				// the execution, and on the item itself. An outcome that matches neither value, or
				// is null, leaves the review status untouched.
				if (LyseWorkflowModel.ActionWithProjectForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,
							LyseModel.ActionWithProjectReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistActionItem,
							LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,
							LyseModel.ActionWithProjectReviewStatus.CLOSED.getValue());
				} else if (LyseWorkflowModel.ActionWithProjectForClosingUserTaskOutcome.FOR_ACTION
						.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,
							LyseModel.ActionWithProjectReviewStatus.ACTION.getValue());
					nodeService.setProperty(datalistActionItem,
							LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,
							LyseModel.ActionWithProjectReviewStatus.ACTION.getValue());

				}

				// Here attachments are synced before the fields are copied, the reverse of the
				// for-action completion listener.
				syncronizeAttachments(task);
				copyActionTaskVariablesToDatalistItem(task);

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Posting transition");
		// Passed the same outcome string used for the status choice above.
		postTaskTransitionActivity(task, datalistActionItem, outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("End");
	}
}
