/*
 * When the for-action task completes, this listener marks the linked punch-list datalist item as
 * DONE, both in the task variable and on the node. It then adds the task comment to the item and
 * runs the inherited copy and attachment sync, all as the system user. The outcome transition and
 * the copy of task variables to execution scope run afterwards, outside that block.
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

public class ForActionUserTaskCompleteListener extends AbstractPunchlistTaskListener {
	private static final long serialVersionUID = 7784271072363080208L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Execute");

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		/*
		 * Get the data list punch list item associated with the workflow.
		 */
		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();

		// The outcome is read before the system block because it is only needed later, by
		// postTaskTransitionActivity.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_FOR_ACTION_TASK_OUTCOME);		
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {
				// The task variable must be set as well as the node, because
				// copyPunchlistTaskVariablesToDatalistItem below copies the task's review status
				// onto the node again; without this line the node's DONE would be overwritten by
				// the task's older value.
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.DONE.getValue());
				nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, LyseModel.CivilPunchReviewStatus.DONE.getValue());
				addDatalistComment(datalistPunchlistItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				
				copyPunchlistTaskVariablesToDatalistItem(task);
				
				return null;
			}
		});
		
		postTaskTransitionActivity(task, datalistPunchlistItem, outcome);
		
		// This runs after the status was written to the task variables, so the execution scope
		// also receives DONE.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}
}
