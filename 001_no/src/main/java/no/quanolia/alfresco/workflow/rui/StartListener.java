/*
 * Start listener for the RUI workflow. It initialises the execution's percent-complete variable to
 * 0 and logs, at debug level, the fully authenticated user as the person who started the workflow.
 */
package no.quanolia.alfresco.workflow.rui;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = 4944717917300759314L;

	private static final Logger LOGGER = Logger
	    .getLogger(StartListener.class);

	public void notify(DelegateExecution execution) throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}

		getLyseWorkflowUtil().setExecutionVar(execution,
		    WorkflowModel.PROP_PERCENT_COMPLETE, 0);

		// The initiator is only used for the debug message and is not stored on the execution.
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(initiator + " started this workflow");
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
