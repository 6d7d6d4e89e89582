/*
 * Completes the interface for-closing user task. It marks the workflow half done. Then, as the
 * system user, it refreshes the responsible group and user on the related data list item and
 * records the closing decision as the item's action status. Still in that block, it syncs
 * attachments and task fields onto the item. The decision comes from the task's outcome variable,
 * and CLOSE and FOR_ACTION are the only handled values. After the system block, the transition
 * activity is posted for the item, and the task variables are copied to execution scope, in that
 * order.
 */
package no.quanolia.alfresco.workflow.itface.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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
	private static final long serialVersionUID = -5923995495479753253L;
	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("execute");

		// Percent complete is set to 50 at every completion of this task, whichever outcome was
		// chosen.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final ActivitiScriptNode datalistActionItemScriptNode =
				(ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();

		final String outcome =
				(String) getLyseWorkflowUtil().getTaskVar(task, (LyseWorkflowModel.PROP_INTERFACE_FOR_CLOSING_TASK_OUTCOME));

		// The item writes run as the system user, so they do not depend on the permissions of the
		// user completing the task.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem,
						LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
						ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem,
						LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
						ContentModel.PROP_USERNAME);

				// Equals is called on the constant, so a null outcome falls through to the error
				// log instead of throwing.
				if (LyseWorkflowModel.InterfaceForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome))
				{ // Close
					getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
							LyseDatalistModel.IssueStatus.CLOSED.getValue());
					nodeService.setProperty(datalistActionItem, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
							LyseDatalistModel.IssueStatus.CLOSED.getValue());
				}
				else if (LyseWorkflowModel.InterfaceForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome))
				{
					// For action only the node property is set; unlike the close branch, no task
					// variable is written.
					nodeService.setProperty(datalistActionItem, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
							LyseDatalistModel.IssueStatus.ACTION.getValue());

				}
				else
					LOGGER.error("Unknown outcome: " + outcome);

				syncronizeAttachments(task);
				copyActionTaskVariablesToDatalistItem(task);                

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Posting transition");
		// Runs outside the system block, under the current authentication, and receives the same
		// outcome string tested above.
		postTaskTransitionActivity(task, datalistActionItem, outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("End");

	}
}
