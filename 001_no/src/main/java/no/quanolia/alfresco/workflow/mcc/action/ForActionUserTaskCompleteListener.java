/*
 * Completes the action task. It copies the chosen assignee and due date into execution variables.
 * Then, as the system user, it sets the item's review status to for closing, makes the assignee
 * its sole responsible, and copies task fields and attachments onto the item. The transition
 * activity is posted afterwards with the task's outcome, and task variables are copied to
 * execution scope last.
 */
package no.quanolia.alfresco.workflow.mcc.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForActionUserTaskCompleteListener extends AbstractActionTaskListener
{
	private static final long serialVersionUID = -2800239506034817004L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");
		
		final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = dlItem.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_DUE_DATE);
		// Both execution due dates get the task's date, null included.
		// ForClosingUserTaskCreateListener in this package reads the first one, so a null here
		// leaves the closing task without a date taken from it.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

		final String outcome =
			(String) getLyseWorkflowUtil().getTaskVar(task, (LyseWorkflowModel.PROP_MCC_FOR_ACTION_TASK_OUTCOME));

		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				// The status becomes for closing whatever outcome was chosen; the outcome only
				// matters for the posted transition.
				nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS,
					LyseModel.HseActionReviewStatus.FOR_CLOSING.getValue());
				// setAssociations replaces the item's responsibles with exactly this one node;
				// with no assignee the existing responsibles stay.
				if (assigneeScriptNode != null)
				{
					List<NodeRef> responsibles = new ArrayList<>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					nodeService.setAssociations(dlItem.getNodeRef(), LyseDatalistModel.ASSOC_RESPONSIBLES,
						responsibles);
				}

				// Fields are copied before attachments here, the reverse of the closing task's
				// order.
				copyActionTaskVariablesToDatalistItem(task);
				syncronizeAttachments(task);
				return null;
			}

		}, AuthenticationUtil.getSystemUserName());

		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}

}
