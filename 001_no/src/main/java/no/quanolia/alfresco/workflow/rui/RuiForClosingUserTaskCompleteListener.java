/*
 * Handles completion of the RUI closing task. Running as system, it first passes the datalist
 * item's responsible group and user associations to the candidate variables, together with the
 * authority-name and username properties. It then sets the review status from the outcome. A CLOSE
 * outcome gives CLOSED, and any other outcome, including none, sends the item back to FOR_ACTION.
 * After the task values are copied to the item, postTaskTransitionActivity runs with the outcome,
 * and the variables are then copied to execution scope.
 */
package no.quanolia.alfresco.workflow.rui;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.irl.ForClosingUserTaskCompleteListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class RuiForClosingUserTaskCompleteListener extends AbstractRuiTaskListener {

	private static final long serialVersionUID = 4270260184307792536L;

	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistRuiItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
		    .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistRuiItem = datalistRuiItemScriptNode.getNodeRef();

		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
		    LyseWorkflowModel.PROP_RUI_FOR_CLOSING_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {

				// Each call pairs one responsible association on the item with a candidate
				// variable and the property to read from the associated node: the group is paired
				// with the authority name, and the user with the username.
				setWorkflowTaskAndAssoc(task, nodeService, datalistRuiItem,
				    LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
				    ContentModel.PROP_AUTHORITY_NAME);
				setWorkflowTaskAndAssoc(task, nodeService, datalistRuiItem,
				    LyseModel.ASSOC_HSE_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
				    ContentModel.PROP_USERNAME);

				// Set the workflow and datalist item variable containing the RUI Review status.
				if (LyseWorkflowModel.RuiForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)) {

					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_RUI_REVIEW_STATUS,
					    LyseModel.RUIReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_REVIEW_STATUS,
					    LyseModel.RUIReviewStatus.CLOSED.getValue());
				} else {

					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_RUI_REVIEW_STATUS,
					    LyseModel.RUIReviewStatus.FOR_ACTION.getValue());
					nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_REVIEW_STATUS,
					    LyseModel.RUIReviewStatus.FOR_ACTION.getValue());
				}

				copyRuiTaskVariablesToDatalistItem(task);

				return null;
			}
		});

		postTaskTransitionActivity(task, datalistRuiItem, outcome);
		// This runs last so that the review status chosen above is visible to later steps in the
		// execution.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
