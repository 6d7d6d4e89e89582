/*
 * Handles completion of the for closing task. As the system user, it updates the responsible group
 * and user, maps the task outcome to the item's review status, syncs attachments and copies task
 * fields to the data list item. It then posts the transition chosen by the outcome and copies task
 * variables to the execution. It also republishes the item's attachment associations as an
 * execution variable. Percent complete is set to 50 first.
 */
package no.quanolia.alfresco.workflow.civil.action;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * This class listens for the user task completed event of the for closing user
 * task for a civil action workflow.
 * 
 */
public class ForClosingUserTaskCompleteListener extends
		AbstractActionTaskListener {

	private static final long serialVersionUID = 7143868965962405372L;

	private final static Logger LOGGER = Logger
			.getLogger(ForClosingUserTaskCompleteListener.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("execute");

		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);

		// Locals read inside the anonymous RunAsWork are final, as Java requires for capture by an
		// inner class.
		final NodeService nodeService = getLyseWorkflowUtil()
				.getServiceRegistry().getNodeService();

		final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode
				.getNodeRef();

		// Get the workflow task's outcome which will select the appropriate
		// outgoing transition
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(
				task, LyseWorkflowModel.PROP_CIVIL_FOR_CLOSING_TASK_OUTCOME);

		// Run as system user
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// Called once for the responsible group, keyed by authority name, and once for the
				// responsible user, keyed by user name.
				setWorkflowTaskAndAssoc(task, nodeService,
						datalistActionItem,
						LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP,
						LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
						ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService,
						datalistActionItem,
						LyseModel.ASSOC_HSE_RESPONSIBLE_USER,
						LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
						ContentModel.PROP_USERNAME);

				// The outcome constant is the receiver of equals, so a null outcome matches
				// neither branch and leaves the review status unchanged. For example, CLOSE gives
				// CLOSED and FOR_ACTION gives ACTION.
				if (LyseWorkflowModel.CivilForClosingUserTaskOutcome.CLOSE
						.getValue().equals(outcome)) {
					// The status is set both as a task variable and on the item, so it is among
					// the task variables when they are copied to the execution below.
					getLyseWorkflowUtil()
							.setTaskVar(
									task,
									LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS,
									LyseModel.CivilActionReviewStatus.CLOSED.getValue());
					nodeService
							.setProperty(
									datalistActionItem,
									LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS,
									LyseModel.CivilActionReviewStatus.CLOSED.getValue());
				} else if (LyseWorkflowModel.CivilForClosingUserTaskOutcome.FOR_ACTION
						.getValue().equals(outcome)) {
					getLyseWorkflowUtil()
							.setTaskVar(
									task,
									LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS,
									LyseModel.CivilActionReviewStatus.ACTION.getValue());
					nodeService
							.setProperty(
									datalistActionItem,
									LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS,
									LyseModel.CivilActionReviewStatus.ACTION.getValue());
				}

				// Here attachments are synced before task fields are copied, the reverse of the
				// order in the for action listener; both work on the same item.
				syncronizeAttachments(task);

				copyActionTaskVariablesToDatalistItem(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Posting transition");

		// This runs outside runAs, so the transition is posted under the current user and not the
		// system user.
		postTaskTransitionActivity(task, datalistActionItem, outcome);

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
				.getAlfrescoContextBean("lyse.workflowService");

		// The associations are read again after the sync, so the execution variable lists every
		// attachment now associated with the item.
		ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(
				datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

		DelegateExecution execution = task.getExecution();
		workflowUtil.setExecutionVar(execution,
				LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("End");
	}

}
