/*
 * Completes the action task: it copies the chosen assignee and the generic action due date from
 * the task into the execution, writing the due date to both the due date and the workflow due date
 * variables. As the system user it marks the related datalist item for closing, makes the assignee
 * its only responsible, and copies the generic action fields onto it. It then posts the transition
 * activity for the task's outcome and copies the task variables into the execution scope.
 */
package no.quanolia.alfresco.workflow.generic.action;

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

	private static final long serialVersionUID = -2800239506034817004L;

	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if(logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
		// The assignee is copied without a null check, so the execution receives whatever the task
		// holds, null included.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE,assigneeScriptNode );
		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = dlItem.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		Date dueDate = (Date)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_ACTION_DUE_DATE);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE,dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE,dueDate);
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_GENERIC_ACTION_FOR_ACTION_TASK_OUTCOME);
		// Runs as the system user
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			
			@Override
			public Void doWork() throws Exception {
				// The review status moves to FOR_CLOSING whatever the outcome value is.
				nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.FOR_CLOSING.getValue());
				//TODO: Evaluate if this is really neccessary
				if(assigneeScriptNode != null) {
					List<NodeRef> responsibles = new ArrayList<NodeRef>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					nodeService.setAssociations(dlItem.getNodeRef(), LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);
				}
				
				copyActionTaskVariablesToDatalistItem(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// This runs after the system work, under the current authentication.
		postTaskTransitionActivity(task, dlItem.getNodeRef(),outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}
}
