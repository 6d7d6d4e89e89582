/*
 * When this task completes, its outcome sets the linked datalist item's review status: for
 * verification gives DONE, closed gives CLOSED, and any other outcome leaves the status as the
 * task already holds it. As the system user, the status is written to both the task variable and
 * the node, the task comment is added, and the inherited copy and attachment sync run. The
 * transition step and the copy of task variables to execution scope follow outside that block.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForRetificationUserTaskCompleteListener extends AbstractPunchlistTaskListener {
	private static final long serialVersionUID = 2100979504200512968L;
	private static final Logger logger = Logger.getLogger(ForRetificationUserTaskCompleteListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Execute");

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		/*
		 * Get the data list punch list item associated with the workflow.
		 */
		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();

		// A null outcome causes no error below, because each comparison calls equals on the
		// constant value; it simply matches neither branch.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME);		
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {
				/* 
				 * If the outcome equals for verification, update the review status to done; if the
				 * outcome equals closed, update the review status to closed.
				 */
				if (LyseWorkflowModel.PunchlistForRetificationUserTaskOutcome.FOR_VERIFICATION.getValue().equals(outcome)) {
					// The task variable is set too, because
					// copyPunchlistTaskVariablesToDatalistItem later copies the task's review
					// status over the node property.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.DONE.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.DONE.getValue());	
				} else if (LyseWorkflowModel.PunchlistForRetificationUserTaskOutcome.CLOSED.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.CLOSED.getValue());	
				}

				// This runs for every outcome, including unmatched ones, so the comment and the
				// task variables reach the item even when this method changes no status.
				addDatalistComment(datalistPunchlistItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				copyPunchlistTaskVariablesToDatalistItem(task);
				
				return null;
			}
		});
		
		postTaskTransitionActivity(task, datalistPunchlistItem, outcome);
		
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}
}
