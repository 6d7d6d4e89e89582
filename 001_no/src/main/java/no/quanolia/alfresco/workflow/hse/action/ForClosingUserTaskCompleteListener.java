/*
 * When the HSE for-closing user task completes, marks the execution 50 percent complete, reads the
 * related data list item from the execution and reads the HSE outcome. As the system user it calls
 * setWorkflowTaskAndAssoc for the HSE responsible group and user, sets the review status from the
 * outcome on task and item, synchronises attachments, then copies action variables. Afterwards it
 * posts the transition activity and copies task variables to the execution scope.
 */
package no.quanolia.alfresco.workflow.hse.action;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Copy variables from the user task to the data item task
 * Set the review status from the outcome of the task
 *
 */
public class ForClosingUserTaskCompleteListener extends AbstractActionTaskListener {
	private static final long serialVersionUID = -7736441350265306081L;
	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("execute");
		}
		
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// A null item variable fails here, before any node is written.
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		
		// Read outside the system-user block and used both for the status choice and for the
		// transition activity.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_HSE_FOR_CLOSING_TASK_OUTCOME);
		
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, 
						LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, 
						LyseModel.ASSOC_HSE_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, ContentModel.PROP_USERNAME);
				
				// Constant-first equals leaves the status untouched for a null or unknown outcome;
				// CLOSE gives CLOSED and FOR_ACTION gives ACTION, on both task and item.
				if (LyseWorkflowModel.HseForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistActionItem, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.CLOSED.getValue());
				} else 
				if (LyseWorkflowModel.HseForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.ACTION.getValue());
					nodeService.setProperty(datalistActionItem, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.ACTION.getValue());
				} 
				// Attachments are synchronised before variables are copied, the reverse of the
				// for-action complete listener.
				syncronizeAttachments(task);
				copyActionTaskVariablesToDatalistItem(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Posting transition");
		}
		// Posted as the current user, outside the system-user block.
		postTaskTransitionActivity(task, datalistActionItem, outcome);

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
