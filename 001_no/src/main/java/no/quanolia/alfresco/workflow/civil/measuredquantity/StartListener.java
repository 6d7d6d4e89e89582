/*
 * Start listener for the measured-quantity workflow: sets the execution's percent-complete
 * variable to zero and, when debug logging is on, logs the fully authenticated user as the one who
 * started the workflow.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = -5959043893401705248L;
	private static final Logger LOGGER = Logger.getLogger(StartListener.class);

	public void notify(final DelegateExecution execution) throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}
		// Set the initial percent complete
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
		// Get the current user
		final String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(initiator + " started this workflow");
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
