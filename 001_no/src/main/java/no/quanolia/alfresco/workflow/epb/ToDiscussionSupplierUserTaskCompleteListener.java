/*
 * Completes the supplier discussion task of an EPB review and mirrors the contractor-civil
 * completion listener. The outcome AGREE sets review status AGREE, and REPLY_TO_CONTRACTOR sets
 * DISCUSSION_CONTRACTOR_CIVIL, on both the task variable and the related data list item. This runs
 * as the system user, together with adding the task comment and copying the EPB variables.
 * Post-transition handling and the copy of task variables to the execution follow outside that
 * block.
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

public class ToDiscussionSupplierUserTaskCompleteListener extends AbstractEpbTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;

	private static final Logger logger = Logger.getLogger(ToDiscussionSupplierUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		final ActivitiScriptNode datalistEpbItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		final NodeRef datalistEpbItem = datalistEpbItemScriptNode.getNodeRef();

		final String toDiscussionSupplierTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task,
				LyseWorkflowModel.PROP_EPB_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {

				// A null or unrecognised outcome falls through both branches, so the status keeps
				// its prior value, but the comment and variable copy still happen.
				if (LyseWorkflowModel.EpbToDiscussionSupplierUserTaskOutcome.AGREE.getValue().equals(toDiscussionSupplierTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.AGREE.getValue());
					nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.AGREE.getValue());
				} else if (LyseWorkflowModel.EpbToDiscussionSupplierUserTaskOutcome.REPLY_TO_CONTRACTOR.getValue().equals(toDiscussionSupplierTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_CONTRACTOR_CIVIL.getValue());
					nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_CONTRACTOR_CIVIL.getValue());
				}

				addDatalistComment(datalistEpbItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				copyEpbTaskVariablesToDatalistItem(task);
				return null;
			}
		});

		// This is outside runAsSystem, so it and the scope copy below run under the task's own
		// authentication.
		postTaskTransitionActivity(task, datalistEpbItem, toDiscussionSupplierTaskOutcome);

		// Task variables, including the review status set above, reach the execution only after
		// the data list item has been updated.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
