package no.quanolia.alfresco.workflow.civil.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * This class listens for the user task completed event of the for action 
 * for a civil action workflow. It will update the data list item and then
 * select the appropriate outgoing transition based on the outcome specified
 * in the workflow task.
 * 
 */
public class ForActionUserTaskCompleteListener extends
		AbstractActionTaskListener {

	private static final long serialVersionUID = 8260626882628666035L;

	private static final Logger logger = Logger
			.getLogger(ForActionUserTaskCompleteListener.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Copy the task's assignee to the execution scope
		final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
		// The assignee is copied even when it is null, which clears any earlier execution-level
		// assignee.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Fails if the execution carries no related data list item.
		final NodeRef datalistItem = dlItem.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil()
				.getServiceRegistry().getNodeService();

		Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_HSE_DUE_DATE);
		// The same due date, possibly null, feeds both the task and workflow due dates.
		// ForClosingUserTaskCreateListener later reads the task due date back.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				WorkflowModel.PROP_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

		// Get the workflow task's outcome which will be used to select 
		// the appropriate outgoing transition
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(
				task, LyseWorkflowModel.PROP_CIVIL_FOR_ACTION_TASK_OUTCOME);

		// Run as system user
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// The item moves to FOR_CLOSING whatever the outcome is. The transition chosen
				// below decides where the flow goes next.
				nodeService.setProperty(datalistItem,
						LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS,
						LyseModel.CivilActionReviewStatus.FOR_CLOSING.getValue());

				// Copy the user task's assignee to the related datalist item's
				// responsibles
				if (assigneeScriptNode != null) {
					List<NodeRef> responsibles = new ArrayList<NodeRef>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					// Replaces all existing responsibles with the single assignee. When there is
					// no assignee, the existing responsibles are kept.
					nodeService.setAssociations(dlItem.getNodeRef(),
							LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);
				}

				// Properties are copied before attachments here, the reverse of the for-closing
				// listener. Neither step reads what the other writes.
				copyActionTaskVariablesToDatalistItem(task);
				syncronizeAttachments(task);

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// Select the appropriate outgoing transition based on the 
		// workflow task's outcome
		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

		// The transition is posted before the task variables reach execution scope, so anything it
		// triggers cannot see these values yet.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
				.getAlfrescoContextBean("lyse.workflowService");

		// Publishes the item's full attachment list at execution level, for the tasks that follow.
		ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(
				dlItem.getNodeRef(), LyseDatalistModel.ASSOC_ATTACHMENTS);

		DelegateExecution execution = task.getExecution();
		workflowUtil.setExecutionVar(execution,
				LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

	}
}
