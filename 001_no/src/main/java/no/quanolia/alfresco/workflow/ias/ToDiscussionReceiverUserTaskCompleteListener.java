/*
 * Completes the receiver side of an IAS discussion round by turning the outcome chosen on the task
 * into a new review status. That status is written both to the task and to the related datalist
 * item, along with the task comment, description, agreed date and forecast date. The datalist item
 * is found through an execution variable, and every node write runs inside runAsSystem, so the
 * completing user's own permissions on the item do not matter. After that block the outcome goes
 * to postTaskTransitionActivity. Only then are the task variables copied to execution scope, which
 * carries the updated status onward.
 */
package no.quanolia.alfresco.workflow.ias;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.IasReviewStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.IasToDiscussionInterfaceReceiverUserTaskOutcome;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Task listener executed on receiver user task complete for the
 * toDiscussionReceiverUserTask. The aim of this task is to log the action
 * to a datalist
 */
public class ToDiscussionReceiverUserTaskCompleteListener extends AbstractIasTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(ToDiscussionReceiverUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistIasItemScriptNode =
				(ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The execution must already hold the related datalist item. If that variable is absent,
		// the cast yields null and this call throws NullPointerException before anything is
		// written.
		final NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();

		final String toDiscussionInterfaceReceiverTaskOutcome =
				(String) getLyseWorkflowUtil().getTaskVar(task,
						LyseWorkflowModel.PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// The constant's value is the receiver of equals, so a null outcome falls through
				// to the error branch instead of throwing. Example: AGREE sets DATE_AGREED on the
				// task and the item, and REPLY_TO_SUPPLIER sets DISCUSSION_SUPPLIER. Any other
				// value leaves the status unchanged, but the comment, copy and date steps below
				// still run.
				if (IasToDiscussionInterfaceReceiverUserTaskOutcome.AGREE.getValue().equals(
						toDiscussionInterfaceReceiverTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DATE_AGREED.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DATE_AGREED.getValue());
				} else if (IasToDiscussionInterfaceReceiverUserTaskOutcome.REPLY_TO_SUPPLIER.getValue().equals(
						toDiscussionInterfaceReceiverTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DISCUSSION_SUPPLIER.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS,
							IasReviewStatus.DISCUSSION_SUPPLIER.getValue());
				} else
					logger.error("Unknown outcome: " + toDiscussionInterfaceReceiverTaskOutcome);

				addDatalistComment(datalistIasItem, task,
						(String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));

				copyIasTaskVariablesToDatalistItem(task);

				// Update the IAS description and dates
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_DESCRIPTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_DESCRIPTION));
				// Values are copied from the task without checks, so a task variable that was
				// never set is passed to setProperty as null.
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_AGREED_DATE, (Serializable) getLyseWorkflowUtil()
						.getTaskVar(task, LyseModel.PROP_IAS_AGREED_DATE));
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_FORECAST_DATE,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_FORECAST_DATE));

				return null;
			}
		});

		// Perform the transition activity
		postTaskTransitionActivity(task, datalistIasItem, toDiscussionInterfaceReceiverTaskOutcome);

		// Finally copy all task variables to execution scope
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (logger.isTraceEnabled())
			logger.trace("End");
	}
}
