/*
 * Handles completion of the approval user task by turning its outcome into a review status on both
 * the task and the related datalist item. Inside a system-user block it sets interface-approved or
 * rejected status, or, for any other outcome, logs an error and leaves the status alone. The same
 * block adds the task comment to the item, moves attachments through
 * copyIasTaskVariablesToDatalistItem and stores the forecast date. It then calls
 * postTaskTransitionActivity with the outcome and copies task variables to execution scope.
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

public class InterfaceReadyForApprovalUserTaskCompleteListener  extends AbstractIasTaskListener {
	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(InterfaceReadyForApprovalUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistIasItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
		final NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();
		
		// Held in a final local so the anonymous RunAsWork class can read it.
		final String interfaceReadyForApprovalUserTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_IAS_INTERFACE_READY_FOR_APPROVAL_USER_TASK_OUTCOME);
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			
			@Override
			public Object doWork() throws Exception {
				// equals is called on the constant, so a null outcome reaches the error branch
				// instead of throwing. Example: an outcome equal to the APPROVED value sets
				// INTERFACE_APPROVED; one equal to REJECTED sets REJECTED.
				if (LyseWorkflowModel.IasInterfaceReadyForApprovalUserTaskOutcome.APPROVED.getValue().equals(interfaceReadyForApprovalUserTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.INTERFACE_APPROVED.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.INTERFACE_APPROVED.getValue());
				} else if (LyseWorkflowModel.IasInterfaceReadyForApprovalUserTaskOutcome.REJECTED.getValue().equals(interfaceReadyForApprovalUserTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.REJECTED.getValue());
					nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.REJECTED.getValue());
				} else {
					// For an unknown outcome the item keeps its previous review status, but the
					// comment, attachment and forecast-date steps below still run, and so does the
					// transition.
					logger.error("Unknown outcome: " + interfaceReadyForApprovalUserTaskOutcome);
				}
				
				//add comments
				addDatalistComment(datalistIasItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				
				//copy attachments and datalist metadata
				copyIasTaskVariablesToDatalistItem(task);

				// Only the forecast date is copied here; the item's description and agreed date
				// stay as they were.
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_FORECAST_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_FORECAST_DATE));
				return null;
			}
		});
		// Receives the raw outcome, including an unknown one, and runs under the completing user's
		// authentication, outside the system block.
		postTaskTransitionActivity(task, datalistIasItem, interfaceReadyForApprovalUserTaskOutcome);
		
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
