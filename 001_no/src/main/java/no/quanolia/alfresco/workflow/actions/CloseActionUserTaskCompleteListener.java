/*
 * Handles completion of the close action task. As the system user it writes the action text, the
 * conclusion and the CLOSED status onto the related data list item, then synchronizes attachments.
 * After that it posts a transition with the close outcome and copies the task variables onto the
 * execution.
 */
package no.quanolia.alfresco.workflow.actions;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class CloseActionUserTaskCompleteListener extends AbstractActionTaskListener
{
	private static final long serialVersionUID = -3660604971113197316L;
	private final static Logger logger = Logger.getLogger(CloseActionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		// Read before the system block and used only afterwards, for the transition post.
		final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_ACTION_CLOSE_ACTION_OUTCOME);

		// Run as system

		AuthenticationUtil.RunAsWork<Void> action = new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				String conclusion = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_CONCLUSION);

				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_ACTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_ACTION));

				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_CONCLUSION, conclusion);

				// CLOSED is written whatever the outcome was.
				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.CLOSED.getValue());

				syncronizeAttachments(task);

				return null;
			}
		};

		// runAsSystem gives the same system identity that the sibling listeners get from runAs
		// with the system user name.
		AuthenticationUtil.runAsSystem(action);

		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

		// Copy task variables onto execution

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}
}
