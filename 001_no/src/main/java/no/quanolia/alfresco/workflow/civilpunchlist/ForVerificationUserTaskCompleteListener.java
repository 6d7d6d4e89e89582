/*
 * When the verification task completes, its outcome sets the linked datalist item's review status:
 * closed with comments gives CLOSED_WITH_COMMENTS, closed gives CLOSED, return gives FOR_ACTION,
 * and other outcomes change nothing. For closed with comments and return, a task due date that
 * differs from the node's is written to both the execution variable and the node. As the system
 * user it then adds the comment and runs the inherited copy and attachment sync. The transition
 * step and the copy to execution scope follow.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForVerificationUserTaskCompleteListener extends AbstractPunchlistTaskListener {
	private static final long serialVersionUID = 208425914241808958L;
	private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCompleteListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Execute");

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		/*
		 * Get the data list punch list item associated with the workflow.
		 */
		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();
		
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME);		
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {
				/* 
				 * Update the review status according to the outcome. For the outcomes
				 * "closed with comments" and "return", if the incoming due date differs
				 * from the current due date, update the execution variable and the node property.
				 */
				Date previousDueDate = (Date) nodeService.getProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE);
				// The old value comes from the node and the new one from the task. For example, if
				// the node holds date A and the task holds a later date B, B is written; if the
				// task date is null, nothing changes.
				Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE);
				
				if (logger.isTraceEnabled()) logger.trace(String.format("Previous due date: %s, due date: %s", previousDueDate, dueDate));
				if (LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue().equals(outcome)) {
					// The task variable is set as well as the node, since
					// copyPunchlistTaskVariablesToDatalistItem copies the task's review status
					// over the node property afterwards.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.CLOSED_WITH_COMMENTS.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.CLOSED_WITH_COMMENTS.getValue());
					// Update the execution due date variable
					if (dueDate != null && !dueDate.equals(previousDueDate)) {
						// The create listeners read this execution variable to set a task's due
						// date, so the next task picks up the changed deadline.
						getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, dueDate);	
						nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, dueDate);						
					} 
				} else if (LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome.CLOSED.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.CLOSED.getValue());
				} else if (LyseWorkflowModel.PunchlistForVerificationUserTaskOutcome.RETURN.getValue().equals(outcome)) {
					// Return sends the item back to FOR_ACTION, the status the for-action task
					// works on.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.FOR_ACTION.getValue());
					nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.FOR_ACTION.getValue());
					// Update the execution due date variable
					if (dueDate != null && !dueDate.equals(previousDueDate)) {
						// A null due date on the node counts as different, so any non-null task
						// date is written.
						getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, dueDate);
						nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, dueDate);
					}
				}
				
				// Whatever branch ran, the copy still writes category, description, review status
				// and type from the task, so these task variables must hold the values wanted on
				// the node.
				addDatalistComment(datalistPunchlistItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				copyPunchlistTaskVariablesToDatalistItem(task);				
				
				return null;
			}
		});
		
		// This runs outside the system block, so it runs as the calling user with the outcome read
		// before the block.
		postTaskTransitionActivity(task, datalistPunchlistItem, outcome);
		
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}
}
