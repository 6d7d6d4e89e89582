/*
 * Handles completion of a user task by setting the related datalist item to ready-for-approval
 * status, whatever outcome was chosen. It reads the item and the outcome. Then, as the system
 * user, it writes the status to both the task variable and the item and adds the task comment. In
 * the same block it moves attachments with copyIasTaskVariablesToDatalistItem and copies
 * description, agreed date and forecast date onto the item. Afterwards postTaskTransitionActivity
 * receives the outcome, and task variables are copied to execution scope.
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

public class InstallationRejectedUserTaskCompleteListener  extends AbstractIasTaskListener {
	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(InstallationRejectedUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistIasItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
		final NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();
		
		// The outcome is read before the system block and only passed on to
		// postTaskTransitionActivity; it does not select the status here.
		final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_IAS_INSTALLATION_REJECTED_USER_TASK_OUTCOME);
		
		// The repository writes run as the system user, so they do not depend on the completing
		// user's permissions on the datalist item.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			
			@Override
			public Object doWork() throws Exception {
				// Status is written both as a task variable and as the item property, so the two
				// agree once the task variables reach the execution.
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue());
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue());
				
				//add comments
				addDatalistComment(datalistIasItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				
				//copy attachments and datalist metadata
				copyIasTaskVariablesToDatalistItem(task);
				
				// Each task value is passed to the item as it is, with no null check, so an unset
				// task variable is written as null.
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_DESCRIPTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_DESCRIPTION));
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_AGREED_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_AGREED_DATE));
				nodeService.setProperty(datalistIasItem, LyseModel.PROP_IAS_FORECAST_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_FORECAST_DATE));
				return null;
			}
		});
		
		// Runs after the system block has returned, under the completing user's own
		// authentication.
		postTaskTransitionActivity(task, datalistIasItem, outcome);
		
		// Copying task variables to execution scope last makes the review status set above visible
		// to later steps of the process.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
