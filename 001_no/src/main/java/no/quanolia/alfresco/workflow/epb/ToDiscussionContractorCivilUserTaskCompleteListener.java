/*
 * Completes the contractor-civil discussion task of an EPB review. It reads the chosen outcome
 * from the task and the related data list item from the execution. Then, as the system user, it
 * maps the outcome to a review status on both the task and the item, adds the task comment to the
 * item and copies the EPB task variables onto it. Afterwards it runs the shared post-transition
 * step with the outcome and copies task variables up to the execution scope.
 */
package no.quanolia.alfresco.workflow.epb;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ToDiscussionContractorCivilUserTaskCompleteListener extends AbstractEpbTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;

	private static final Logger logger = Logger.getLogger(ToDiscussionContractorCivilUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		// The execution must hold the related data list item; if it is absent, the cast passes on
		// null and getNodeRef then throws.
		final ActivitiScriptNode datalistEpbItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		final NodeRef datalistEpbItem = datalistEpbItemScriptNode.getNodeRef();

		final String toDiscussionContractorCivilTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task,
				LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_CONTRACTOR_CIVIL_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {

				// Calling equals on the constant means a null or unknown outcome matches neither
				// branch, which leaves the review status untouched while the comment and variable
				// copy below still run. Example: REPLY_TO_SUPPLIER sets DISCUSSION_SUPPLIER on
				// both task and item.
				if (LyseWorkflowModel.EpbToDiscussionContractorCivilUserTaskOutcome.AGREE.getValue().equals(toDiscussionContractorCivilTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.AGREE.getValue());
					nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.AGREE.getValue());
				} else if (LyseWorkflowModel.EpbToDiscussionContractorCivilUserTaskOutcome.REPLY_TO_SUPPLIER.getValue().equals(toDiscussionContractorCivilTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_SUPPLIER.getValue());
					nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_SUPPLIER.getValue());
				}

				addDatalistComment(datalistEpbItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				copyEpbTaskVariablesToDatalistItem(task);
				return null;
			}
		});

		// This runs after the system block, so it and the scope copy execute under the caller's
		// own authentication.
		postTaskTransitionActivity(task, datalistEpbItem, toDiscussionContractorCivilTaskOutcome);

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
