/*
 * Completes the for-closing task and sets percent complete to 50. Then, as the system user, it
 * refreshes the item's responsible group and user assignments and records the close or for-action
 * decision as the review status on both the task and the item. It syncs attachments before copying
 * task fields. The transition activity is then posted with the outcome, and the task variables are
 * copied to execution scope.
 */
package no.quanolia.alfresco.workflow.mcc.action;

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

public class ForClosingUserTaskCompleteListener extends AbstractActionTaskListener
{
	private static final long serialVersionUID = -7736441350265306081L;
    private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);


	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("execute");

		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final ActivitiScriptNode datalistActionItemScriptNode =
				(ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		final String outcome =
				(String) getLyseWorkflowUtil().getTaskVar(task, (LyseWorkflowModel.PROP_MCC_FOR_CLOSING_TASK_OUTCOME));

		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				// The group is handled before the user; each call passes an item association, a
				// candidate task property and a node property name.
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem,
						LyseModel.ASSOC_MCC_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
						ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem,
						LyseModel.ASSOC_MCC_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
						ContentModel.PROP_USERNAME);

				// Equals is called on the constant, so a null outcome is safe; any outcome other
				// than the two known values changes no status and logs nothing.
				if (LyseWorkflowModel.MccForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome))
				{
					// In both branches the status is written to the task variable as well as to
					// the node property.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS,
							LyseModel.MccActionReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistActionItem, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS,
							LyseModel.MccActionReviewStatus.CLOSED.getValue());
				}
				else if (LyseWorkflowModel.MccForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome))
				{
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS,
							LyseModel.MccActionReviewStatus.ACTION.getValue());
					nodeService.setProperty(datalistActionItem, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS,
							LyseModel.MccActionReviewStatus.ACTION.getValue());
				}

				syncronizeAttachments(task);
				copyActionTaskVariablesToDatalistItem(task);

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Posting transition");
		
		// Posted only after the system block returns, under the current authentication, with the
		// same outcome string.
		postTaskTransitionActivity(task, datalistActionItem, outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("End");
	}
}
