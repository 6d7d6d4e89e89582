/*
 * Runs when the SJA workflow execution starts. It sets the execution's percent-complete variable
 * back to 0 and, when debug logging is on, logs which user started the workflow.
 */
package no.quanolia.alfresco.workflow.hse.sja;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = 37730667349734905L;

	private static final Logger LOGGER = Logger.getLogger(StartListener.class);

	public void notify(DelegateExecution execution) throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}
		getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistSJAItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution,
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		datalistSJAItemScriptNode.getNodeRef();

		// Reset percent complete
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

		// getFullyAuthenticatedUser returns the real logged-in user rather than any run-as
		// identity, so the log names the person who started the workflow.
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(initiator + " started this workflow");
		}
	}
}
