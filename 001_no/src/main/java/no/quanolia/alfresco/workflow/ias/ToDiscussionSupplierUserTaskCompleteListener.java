/*
 * Completes the supplier side of an IAS discussion round, with its own outcome variable and status
 * targets. The chosen outcome picks a review status, which is stored on the task and on the
 * related datalist item. The task comment, the IAS task variables, the description and the two
 * dates are then pushed to the item, and all of these node writes run as the system user. Outside
 * that block the outcome drives postTaskTransitionActivity, and the final copy of task variables
 * to execution scope passes the new status to whatever runs next.
 */
package no.quanolia.alfresco.workflow.ias;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.IasReviewStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.IasToDiscussionInterfaceSupplierUserTaskOutcome;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Task listener executed on Supplier user task complete for the
 * toDiscussionSupplierUserTask. The aim of this task is to log the action
 * to a datalist
 */
public class ToDiscussionSupplierUserTaskCompleteListener extends AbstractIasTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(ToDiscussionSupplierUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistIasItemScriptNode =
				(ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Requires the related datalist item to be set on the execution; a missing variable makes
		// this dereference fail with NullPointerException.
		final NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();

		final String toDiscussionSupplierTaskOutcome =
				(String) getLyseWorkflowUtil().getTaskVar(task,
						LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_SUPPLIER_TASK_OUTCOME);

		// The writes below run as the system user, so the completing user's permissions play no
		// part in them. postTaskTransitionActivity further down sits outside this block.
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// AGREE maps to DATE_AGREED and REPLY_TO_RECEIVER maps to
				// DISCUSSION_INTERFACE_RECEIVER, and each is written to both the task variable and
				// the item property. Any other outcome, including null, is only logged, and the
				// comment and date updates below still happen.
				if (IasToDiscussionInterfaceSupplierUserTaskOutcome.AGREE.getValue().equals(toDiscussionSupplierTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DATE_AGREED.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DATE_AGREED.getValue());
				} else if (IasToDiscussionInterfaceSupplierUserTaskOutcome.REPLY_TO_RECEIVER.getValue().equals(
						toDiscussionSupplierTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue());
				} else
					logger.error("Unknown outcome: " + toDiscussionSupplierTaskOutcome);

				addDatalistComment(datalistIasItem, task,
						(String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));

				copyIasTaskVariablesToDatalistItem(task);

				// Update the IAS description and dates
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_DESCRIPTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_DESCRIPTION));
				// A date variable that is absent on the task reaches setProperty as null rather
				// than being skipped.
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_AGREED_DATE, (Serializable) getLyseWorkflowUtil()
						.getTaskVar(task, LyseModel.PROP_IAS_AGREED_DATE));
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_FORECAST_DATE,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_FORECAST_DATE));

				return null;
			}
		});

		// Perform the transition activity
		postTaskTransitionActivity(task, datalistIasItem, toDiscussionSupplierTaskOutcome);

		// Finally copy all task variables to execution scope
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled())
			logger.trace("End");
	}
}
