/*
 * At workflow start, takes the fully authenticated user, the one who started the process, and logs
 * it at debug level; it reads and changes no workflow state.
 */
package no.quanolia.alfresco.workflow.riskmanagement;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.log4j.Logger;

/**
 * Starting listener for "risk assessment" workflow
 * 
 *
 */
public class StartListener extends AbstractStartListener {
	private static final Logger logger = Logger.getLogger(StartListener.class);
	private static final long serialVersionUID = -8150712117398548721L;

	public void notify(DelegateExecution execution) throws Exception {
		if(logger.isTraceEnabled()) logger.trace("Execute");
		// The fully authenticated user is read rather than the run-as user, so a system run-as
		// context does not hide who started the workflow.
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
		
		if(logger.isDebugEnabled()) logger.debug(initiator + " started this workflow");
		
		if(logger.isTraceEnabled()) logger.trace("End");
	}

}
