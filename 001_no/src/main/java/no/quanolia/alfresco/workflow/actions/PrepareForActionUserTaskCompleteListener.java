/*
 * Handles completion of the prepare-for-action task. It copies the chosen assignee and the issue
 * due date onto the execution. As the system user it then makes that assignee the item's only
 * responsible and writes the due date, the action text and ACTION status onto the related item. It
 * also synchronizes attachments. Afterwards it posts a transition with the prepare outcome and
 * copies the task variables onto the execution.
 */
package no.quanolia.alfresco.workflow.actions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class PrepareForActionUserTaskCompleteListener extends AbstractActionTaskListener
{
	private final static Logger logger = Logger.getLogger(PrepareForActionUserTaskCompleteListener.class);
	private static final long serialVersionUID = 6514348156208591202L;

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Store assignee variable in execution scope
		final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
		// Copied even when null, which overwrites any assignee already on the execution.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_DUE_DATE);
		// The same date goes into both the due date and the workflow due date.
		// ActionResponsibleUserTaskCreateListener later reads the first of these.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ACTION_PREPARE_FOR_ACTION_TASK_OUTCOME);

		// Run as system

		AuthenticationUtil.RunAsWork<Void> action = new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				// With no assignee, the item's existing responsibles are left as they are.
				if (assigneeScriptNode != null)
				{
					// Add responsibles

					List<NodeRef> responsibles = new ArrayList<NodeRef>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					// setAssociations replaces all current responsibles with this one-element
					// list. For example, two earlier responsibles become just the new assignee.
					nodeService.setAssociations(dlItem.getNodeRef(), LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);
				}

				// Update due date and action
				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_DUE_DATE, dueDate);

				// Written alongside the due date that was just set.
				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_ACTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_ACTION));

				// Set status to action
				nodeService.setProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.ACTION.getValue());

				// Runs after every item property write, still as the system user.
				syncronizeAttachments(task);

				return null;
			}
		};

		AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());

		// The prepare outcome was captured before the block and is posted once the system work is
		// done.
		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

		// Copy task variables onto execution

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}
}
