/*
 * Completes the closing review task of an action workflow: it marks the execution 50 percent done,
 * then, as the system user, updates the related datalist item's responsible group and user, sets
 * its issue status from the chosen outcome, and syncs its attachments and generic action fields.
 * It then posts the transition activity for the outcome and copies the task variables into the
 * execution scope, so values set on the task here, such as the closed status, reach the process.
 */
package no.quanolia.alfresco.workflow.epc.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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

public class ForClosingUserTaskCompleteListener extends AbstractActionTaskListener {

	private static final long serialVersionUID = -7736441350265306081L;

	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("execute");
		}
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// The related datalist item execution variable must be set, because the cast and the
		// getNodeRef call expect a non-null script node.
		ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		// The outcome is read before runAs, so the system work and the transition posting both use
		// the same value.
		String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_EPC_FOR_CLOSING_TASK_OUTCOME);
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			
			@Override
			public Void doWork() throws Exception {
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, ContentModel.PROP_USERNAME);
				// CLOSE writes the closed status to the task variable as well as to the node, so
				// the later copy to execution scope carries it; FOR_ACTION updates only the node;
				// any other outcome leaves the status as it was.
				if(LyseWorkflowModel.EpcForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.CLOSED.getValue());
					nodeService.setProperty(datalistActionItem,LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.CLOSED.getValue());
				} else if(LyseWorkflowModel.EpcForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome)) {
					nodeService.setProperty(datalistActionItem,LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.ACTION.getValue());
				}
				syncronizeAttachments(task);
				copyActionTaskVariablesToDatalistItem(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("Posting transition");
		}
		// This runs outside the system runAs block, under the current authentication.
		postTaskTransitionActivity(task, datalistActionItem, outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if(LOGGER.isTraceEnabled()){
			LOGGER.trace("End");
		}
	}
}
