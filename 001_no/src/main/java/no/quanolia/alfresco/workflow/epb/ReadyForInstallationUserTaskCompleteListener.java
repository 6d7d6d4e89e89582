/*
 * When the ready-for-installation user task completes, its outcome decides the review status set
 * on the task and on the linked EPB data-list item. Then the task comment and the EPB fields and
 * attachments are copied to the item, all as the system user. The same outcome then drives the
 * shared post-transition step. Last, task variables are copied to execution scope.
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

public class ReadyForInstallationUserTaskCompleteListener extends AbstractEpbTaskListener {
	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(ReadyForInstallationUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistEpbItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Held in a final local so the anonymous RunAsWork below can capture it.
		final NodeRef datalistEpbItem = datalistEpbItemScriptNode.getNodeRef();
		
		// Read once and used twice: to choose the status and for the post-transition step.
		final String readyForInstallationTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_EPB_READY_FOR_INSTALLATION_TASK_OUTCOME);
		// Runs as the system user, so the item writes do not depend on the completing user's
		// permissions.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// equals is called on the constant, so a null outcome simply fails both tests. Any
				// other outcome leaves the status unchanged, while the comment and the copy still
				// run.
				if (LyseWorkflowModel.EpbReadyForInstallationUserTaskOutcome.READY_FOR_INSTALLATION.getValue().equals(readyForInstallationTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.READY_FOR_INSTALLATION.getValue());
					nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.READY_FOR_INSTALLATION.getValue());
				}
				else if (LyseWorkflowModel.EpbReadyForInstallationUserTaskOutcome.REPLY_TO_CONTRACTOR.getValue().equals(readyForInstallationTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_CONTRACTOR_CIVIL.getValue());
					nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_CONTRACTOR_CIVIL.getValue());
				}
				
				
				addDatalistComment(datalistEpbItem, task, (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				
				// The copy does not write the review status, so the branch result above is kept.
				copyEpbTaskVariablesToDatalistItem(task);
				return null;
			}
		});
		
		
		postTaskTransitionActivity(task, datalistEpbItem, readyForInstallationTaskOutcome);
		
		
		// Runs last, so the status and attachment variables reach the execution scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
