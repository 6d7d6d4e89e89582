/*
 * Runs when the for-closing user task completes. It marks the execution 50 percent complete, finds
 * the related data list item through an execution variable and reads the task outcome. Inside a
 * system-user block it calls setWorkflowTaskAndAssoc for the responsible group and the responsible
 * user. It then turns the outcome into a review status on both the task and the item, and copies
 * action task variables to the item. After that it posts the transition activity and copies task
 * variables to the execution scope, in that order.
 */
package no.quanolia.alfresco.workflow.generic.action;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseLockService;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Copy variables from the user task to the data list task
 * Set the review status from the outcome of the task
 */
public class ForClosingUserTaskCompleteListener extends AbstractActionTaskListener {
	private static final long serialVersionUID = -7736441350265306081L;
	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);
	
	/**
	 * Both services are looked up by bean name once per listener instance, when its fields are
	 * initialised, not on each notification.
	 */
	final AuthenticationComponent authenticationComponent = (AuthenticationComponent) getLyseWorkflowUtil().getAlfrescoContextBean("authenticationComponent");
	final LyseLockService lyseLockService = (LyseLockService) workflowUtil.getAlfrescoContextBean("lyse.lockService");
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("execute");
		}
		
		// Written before the data list item is read, so it does not depend on the outcome.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		// The item comes from the execution, not the task; a null value here fails at getNodeRef
		// before any node is changed.
		final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_GENERIC_ACTION_FOR_CLOSING_TASK_OUTCOME);
		
		// The node writes run as the system user, so they use that user's rights rather than those
		// of the person completing the task.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// Called twice: once pairing the group association with the candidate group and
				// authority name, once pairing the user association with candidate users and user
				// name.
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, 
						LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, 
						LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, ContentModel.PROP_USERNAME);
				
				// Constant-first equals means a null or unknown outcome matches neither branch,
				// leaving the review status unchanged; CLOSE sets CLOSED on both task and item,
				// FOR_ACTION sets ACTION on both.
				if (LyseWorkflowModel.GenericActionForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistActionItem, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.CLOSED.getValue());
				} else
					if (LyseWorkflowModel.GenericActionForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome)) {
						getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.ACTION.getValue());
						nodeService.setProperty(datalistActionItem, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.ACTION.getValue());
					}
				
				copyActionTaskVariablesToDatalistItem(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Posting transition");
		}
		// Posted outside the system-user block, so it runs as the current user, with the outcome
		// read earlier.
		postTaskTransitionActivity(task, datalistActionItem, outcome);
		
		// Runs last, after the task variables were updated in the block above.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
