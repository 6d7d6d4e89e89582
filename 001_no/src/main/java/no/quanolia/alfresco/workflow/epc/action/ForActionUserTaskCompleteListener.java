/*
 * Completes the for-action task of an EPC action workflow. It first copies the assignee and the
 * issue due date from the task to the execution. Then, as the system user, it marks the data list
 * item for closing, writes the action, makes the assignee the item's only responsible, copies the
 * remaining action fields and synchronises attachments. The shared post-transition step then runs
 * with the task outcome, and task variables are copied to the execution scope last.
 */
package no.quanolia.alfresco.workflow.epc.action;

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

public class ForActionUserTaskCompleteListener extends AbstractActionTaskListener {

	private static final long serialVersionUID = -2800239506034817004L;

	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// Store assignee variable on the execution
		final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		final NodeRef datalistItem = dlItem.getNodeRef();

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		// Store due date on the execution
		final Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_DUE_DATE);
		// The same date, possibly null, feeds both the task due date and the workflow due date on
		// the execution.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_EPC_FOR_ACTION_TASK_OUTCOME);

		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// The status becomes FOR_CLOSING whatever the outcome is.
				nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.FOR_CLOSING.getValue());

				final String status = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_ACTION);
				// Unlike the helper called below, this writes the action even when it is null.
				nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_ACTION, status);

				if (assigneeScriptNode != null) {
					// Stores assignee of this task as responsible on list item
					List<NodeRef> responsibles = new ArrayList<NodeRef>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					// setAssociations replaces any existing responsibles, leaving just this
					// assignee.
					nodeService.setAssociations(dlItem.getNodeRef(), LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);
				}

				copyActionTaskVariablesToDatalistItem(task);
				// Attachments are synchronised after the field copy, and both read the same data
				// list item from the execution.
				syncronizeAttachments(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}
}
