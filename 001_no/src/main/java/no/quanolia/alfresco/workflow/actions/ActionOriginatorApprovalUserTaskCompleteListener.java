/*
 * Handles completion of the originator approval task. It writes the task's action text and a new
 * issue status onto the related data list item, then synchronizes attachments. After that it posts
 * a transition activity and copies the task variables onto the execution. The status stays ACTION
 * unless the outcome is FOR_CLOSING. In that case the status becomes FOR_CLOSING and the
 * completing user becomes the execution's assignee. Item updates run as the system user, and the
 * activity post and variable copy run afterwards outside that block.
 */
package no.quanolia.alfresco.workflow.actions;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ActionOriginatorApprovalUserTaskCompleteListener extends AbstractActionTaskListener
{
	private static final long serialVersionUID = -3660604971113197316L;
	private final static Logger logger = Logger.getLogger(ActionOriginatorApprovalUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		if (logger.isTraceEnabled())
			logger.trace("Datalist item: " + dlItem);

		// Run as system

		AuthenticationUtil.RunAsWork<Void> action = new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				// A null outcome, or any value other than FOR_CLOSING, keeps ACTION, because
				// equals is called on the constant's value.
				String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ACTION_ORIGINATOR_APPROVAL_TASK_OUTCOME);

				if (logger.isTraceEnabled())
					logger.trace("Outcome: " + outcome);

				LyseDatalistModel.IssueStatus newStatus = LyseDatalistModel.IssueStatus.ACTION;

				if (LyseWorkflowModel.ActionApprovalTaskOutcome.FOR_CLOSING.getValue().equals(outcome))
				{
					// Set assignee to the user completing this task

					newStatus = LyseDatalistModel.IssueStatus.FOR_CLOSING;

					// Inside runAs this still returns the real user who completed the task, not
					// the system user. runAs changes only the run-as identity.
					String userName = AuthenticationUtil.getFullyAuthenticatedUser();
					NodeRef assignee = getLyseWorkflowUtil().getServiceRegistry().getPersonService()
							.getPerson(userName);
					getLyseWorkflowUtil().setExecutionVar(
							task.getExecution(),
							WorkflowModel.ASSOC_ASSIGNEE,
							new ActivitiScriptNode(assignee, getLyseWorkflowUtil().getServiceRegistry()));
				}

				if (logger.isTraceEnabled())
					logger.trace("New status: " + newStatus);

				// The action text is copied as stored on the task, so a missing task value writes
				// null to the item.
				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_ACTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_ACTION));

				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_STATUS, newStatus.getValue());

				if (logger.isTraceEnabled())
					logger.trace("Synchronize attachments");

				// Runs within the same system block, after both properties are written.
				syncronizeAttachments(task);

				if (logger.isTraceEnabled())
					logger.trace("Finished synchronizing attachments");

				return null;
			}
		};

		// Runs the block under the system user name, so the item updates do not depend on the
		// completing user's permissions.
		AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());

		// Post activity outside the run-as block above

		if (logger.isTraceEnabled())
			logger.trace("Posting transition");

		// The outcome is read again from the task variable rather than reused from inside the
		// block.
		postTaskTransitionActivity(task, dlItem.getNodeRef(),
				(String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ACTION_ORIGINATOR_APPROVAL_TASK_OUTCOME));

		// Copy task variables onto execution

		if (logger.isTraceEnabled())
			logger.trace("Copy task variables");

		// Runs last, so the execution receives the task variables as they stand after the updates
		// above.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled())
			logger.trace("End");
	}
}
