/*
 * When the for-action user task completes, copies the task's assignee and HSE due date to the
 * execution. Then, as the system user, it sets the data list item's review status to FOR_CLOSING,
 * makes the assignee its responsible, copies the action variables and synchronises attachments.
 * Finally it posts the transition activity and copies task variables to the execution.
 */
package no.quanolia.alfresco.workflow.hse.action;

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

/**
 * Copy variables from the user task to the data item task
 * Set the review status to for closing
 * 
 */
public class ForActionUserTaskCompleteListener extends AbstractActionTaskListener {
	private static final long serialVersionUID = -2800239506034817004L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {			
			logger.trace("Execute");
		}
		
		ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
		// The same script node is used again below for the responsibles association.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

		
		ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = dlItem.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		// One due date feeds both the process due date and the workflow due date; the for-closing
		// create listener reads WorkflowModel.PROP_DUE_DATE from the execution to set its task's
		// due date.
		Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DUE_DATE);
		
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,  LyseWorkflowModel.PROP_HSE_FOR_ACTION_TASK_OUTCOME);
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// FOR_CLOSING is written whatever the outcome value is.
				nodeService.setProperty(datalistItem, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.FOR_CLOSING.getValue());
				
				// setAssociations replaces the existing targets, so the assignee becomes the sole
				// responsible; with no assignee the existing responsibles stay as they are.
				if (assigneeScriptNode != null) {
					// Associate datalist item with the assignee
					List<NodeRef> responsibles = new ArrayList<NodeRef>();
					responsibles.add(assigneeScriptNode.getNodeRef());
					nodeService.setAssociations(dlItem.getNodeRef(), 
							LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);		
				}
				
				
				// Variables are copied before attachments are synchronised, the reverse of the
				// for-closing complete listener.
				copyActionTaskVariablesToDatalistItem(task);
				syncronizeAttachments(task);				
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());
		
		// Runs outside the system-user block, with the outcome read before it.
		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
	}
}
