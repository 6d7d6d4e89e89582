/*
 * Runs when the for-action user task completes. It lifts the task's assignee and due date into
 * execution scope. Then, as the system user, it marks the related data list item for closing,
 * makes the assignee its sole responsible, copies the task fields onto it and syncs attachments.
 * Finally it posts the transition for the chosen outcome and copies all task variables to the
 * execution.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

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

public class ForActionUserTaskCompleteListener extends AbstractActionTaskListener {
	private static final long serialVersionUID = -6245446843271794506L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");
		
		final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task,
				WorkflowModel.ASSOC_ASSIGNEE);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = dlItem.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		// One due date feeds both the due date and the workflow due date. The for-closing create
		// listener later reads the due date variable to date its task. A null value is written
		// through as null.
		Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
		
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
				LyseWorkflowModel.PROP_ACTION_WITH_PROJECT_FOR_ACTION_TASK_OUTCOME);

		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				nodeService.setProperty(datalistItem, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,
					LyseModel.ActionWithProjectReviewStatus.FOR_CLOSING.getValue());
				// The assignee of this task becomes the responsible of the data list item
				List<NodeRef> responsibles;
				// Without an assignee, the item's existing responsibles are left untouched;
				// otherwise setAssociations replaces them with this one person.
				if (assigneeScriptNode != null) {
					responsibles = new ArrayList<>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					nodeService.setAssociations(dlItem.getNodeRef(),
							LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles
									);
				}

				copyActionTaskVariablesToDatalistItem(task);
				syncronizeAttachments(task);

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// Posting the transition happens outside the system-user block, under the completing
		// user's own authentication.
		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

		// Runs last, so the execution also receives task variables set above, such as the
		// republished attachments list.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}
}
