/*
 * Handles completion of the interface-ready user task, turning its outcome into a review status
 * for the task and the related datalist item. As the system user it sets ready-for-approval or
 * discussion-with-receiver status, or logs an unknown outcome. In the same block it adds the task
 * comment, moves attachments with copyIasTaskVariablesToDatalistItem and stores the forecast date
 * on the item. Then postTaskTransitionActivity receives the outcome, and task variables are copied
 * to execution scope so later steps see the new status.
 */
package no.quanolia.alfresco.workflow.ias;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class InterfaceReadyUserTaskCompleteListener  extends AbstractIasTaskListener {
	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(InterfaceReadyUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistIasItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
		final NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();
		
		final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_IAS_INTERFACE_READY_USER_TASK_OUTCOME);
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			
			@Override
			public Object doWork() throws Exception {
				// Example: outcome READY_FOR_APPROVAL gives status READY_FOR_APPROVAL, and
				// REPLY_TO_RECEIVER gives DISCUSSION_INTERFACE_RECEIVER. A null outcome matches
				// neither, because equals is called on the constant.
				if (LyseWorkflowModel.IasInterfaceReadyUserTaskOutcome.READY_FOR_APPROVAL.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue());
				} else if (LyseWorkflowModel.IasInterfaceReadyUserTaskOutcome.REPLY_TO_RECEIVER.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue());
				} else {
					// No status is written for an unknown outcome, so the item keeps its previous
					// status while the comment, attachment and date steps still run.
					logger.error("Unknown outcome: " + outcome);
				}
				//add comments
				addDatalistComment(datalistIasItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				
				//copy attachments and datalist metadata
				copyIasTaskVariablesToDatalistItem(task);
				
				// Only the forecast date is written to the item; the agreed date, which the create
				// listener uses as due date, is not written here.
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_FORECAST_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_FORECAST_DATE));
				return null;
			}
		});
		
		// Called outside the system block, so it runs under the completing user's authentication.
		postTaskTransitionActivity(task, datalistIasItem, outcome);
		
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
