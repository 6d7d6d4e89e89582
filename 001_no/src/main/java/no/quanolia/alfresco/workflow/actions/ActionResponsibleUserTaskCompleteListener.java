/*
 * Handles completion of the responsible user's task. It sets the execution's percent complete to
 * 50 and stores the claiming assignee. Then, as the system user, it writes the action text and
 * DONE status onto the related data list item and synchronizes attachments. Afterwards it posts a
 * transition using the standard outcome property and copies the task variables onto the execution.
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

public class ActionResponsibleUserTaskCompleteListener extends AbstractActionTaskListener
{
	private static final long serialVersionUID = -7245497696810941715L;
	private static Logger logger = Logger.getLogger(ActionResponsibleUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("execute");

		// Set percent complete to 50
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);

		// Store assignee in a variable in order to be able to use it internally
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_RESPONSIBLE_CLAIMED, task.getAssignee());

		// Retrieve data list item
		ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Kept final so the anonymous block can use it. A missing related item variable causes a
		// NullPointerException here, before anything runs as system.
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		// Run as system

		AuthenticationUtil.RunAsWork<Void> action = new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				// Update action and status

				nodeService.setProperty(datalistActionItem, LyseDatalistModel.PROP_ISSUE_ACTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_ACTION));

				// DONE is written whatever the task outcome was.
				nodeService.setProperty(datalistActionItem, LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.DONE.getValue());

				if (logger.isTraceEnabled())
					logger.trace("Synchronize attachments");

				syncronizeAttachments(task);

				if (logger.isTraceEnabled())
					logger.trace("Finished synchronizing attachments");

				return null;
			}
		};

		// The property writes and attachment sync happen under the system user name.
		AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());

		// Post activity outside the run-as block above

		if (logger.isTraceEnabled())
			logger.trace("Posting transition");

		// Unlike the other complete listeners here, the outcome comes from the standard
		// WorkflowModel outcome property.
		postTaskTransitionActivity(task, datalistActionItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		// Copy task variables onto execution

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled())
			logger.trace("End");
	}
}
