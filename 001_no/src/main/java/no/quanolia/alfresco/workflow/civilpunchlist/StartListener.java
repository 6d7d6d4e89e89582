/*
 * At the start of a punch-list workflow, this listener sets the execution's percent-complete
 * variable to 0 and logs, at debug level, the fully authenticated user who started it.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

/**
 * Start listener class for Punch List Approvals. This class is used to initialize the workflow
 * execution variables. 
 */
public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = 3796779978102151095L;
	private static final Logger logger = Logger.getLogger(StartListener.class);
	
	public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) logger.trace("Execute");

		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        // The initiator is used only for the debug message and is not stored in the execution.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (logger.isDebugEnabled()) logger.debug(initiator + " started this workflow");
    }
}
