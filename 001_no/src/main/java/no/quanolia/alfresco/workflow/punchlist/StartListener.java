/*
 * Sets the starting workflow execution's percent-complete variable to zero, then logs at debug
 * level the name of the fully authenticated user who started it.
 */
package no.quanolia.alfresco.workflow.punchlist;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

/**
 * This listener is called when the workflow starts.
 */
public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = 559629372301229933L;
	private static final Logger logger = Logger.getLogger(StartListener.class);


	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		// Set workflow percent complete to zero
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
		
		// The initiator is read only for the debug message below and is not stored on the
		// execution, so nothing later in the workflow can rely on it being set here.
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
		if (logger.isDebugEnabled()) {
			logger.debug(initiator + " started this workflow");
		}


	}
}
