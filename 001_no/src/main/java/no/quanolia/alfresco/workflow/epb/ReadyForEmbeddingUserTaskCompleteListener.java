/*
 * When the ready-for-embedding user task completes, this sets the task and its linked EPB
 * data-list item to the installation-completed review status. It records the task comment on the
 * item and copies the EPB fields and attachments, all as the system user. Afterwards it runs the
 * shared post-transition step with the value from the installation-completed outcome variable.
 * Last, it copies task variables to execution scope.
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

public class ReadyForEmbeddingUserTaskCompleteListener extends AbstractEpbTaskListener {

	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(ReadyForEmbeddingUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistEpbItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Held in a final local so the anonymous RunAsWork below can capture it.
		final NodeRef datalistEpbItem = datalistEpbItemScriptNode.getNodeRef();
		
		// The outcome picks no status here; it is only passed to postTaskTransitionActivity.
		String outcome = (String)workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_EPB_INSTALLATION_COMPLETED_TASK_OUTCOME);
		// Runs as the system user, so the item writes do not depend on the completing user's
		// permissions.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// The same status value goes to the task and to the item.
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.INSTALLATION_COMPLETED.getValue());
				nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.INSTALLATION_COMPLETED.getValue());
				
				addDatalistComment(datalistEpbItem, task, (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				
				// The copy leaves the review status alone, so the value written above survives.
				copyEpbTaskVariablesToDatalistItem(task);
				return null;
			}
		});
		
		postTaskTransitionActivity(task, datalistEpbItem, outcome);
		// Runs last, so the variables the copy set on the task reach the execution scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
	
}
