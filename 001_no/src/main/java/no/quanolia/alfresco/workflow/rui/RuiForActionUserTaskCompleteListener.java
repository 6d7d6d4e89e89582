/*
 * Handles completion of the RUI "for action" task. Running as system, it sets the review status to
 * FOR_CLOSING on both the task variable and the datalist item, then copies the task's form values
 * and attachments onto the item. The outcome is read beforehand, and postTaskTransitionActivity
 * runs outside the system block, under the caller's own authentication. Task variables are copied
 * to execution scope last.
 */
package no.quanolia.alfresco.workflow.rui;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.punchlist.ForActionUserTaskCompleteListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class RuiForActionUserTaskCompleteListener extends AbstractRuiTaskListener {

	private static final long serialVersionUID = 6151266733850136580L;

	private static final Logger LOGGER = Logger.getLogger(ForActionUserTaskCompleteListener.class);

	@Override
	protected void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistRuiItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
		    .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistRuiItem = datalistRuiItemScriptNode.getNodeRef();

		// The outcome is read before the system block, so it is the value the user submitted with
		// the task.
		String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
		    LyseWorkflowModel.PROP_RUI_FOR_ACTION_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {

				// Set the workflow and datalist item variable containing the RUI Review status.
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_RUI_REVIEW_STATUS,
				    LyseModel.RUIReviewStatus.FOR_CLOSING.getValue());
				// The status is written to both places so that the workflow and the datalist item
				// agree.
				nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_REVIEW_STATUS,
				    LyseModel.RUIReviewStatus.FOR_CLOSING.getValue());

				copyRuiTaskVariablesToDatalistItem(task);

				return null;
			}
		});

		postTaskTransitionActivity(task, datalistRuiItem, outcome);
		// This runs after the status task variable is set, so FOR_CLOSING reaches the execution
		// scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
