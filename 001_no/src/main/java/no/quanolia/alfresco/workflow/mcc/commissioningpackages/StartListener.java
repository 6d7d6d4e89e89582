/*
 * Runs when a commissioning packages workflow starts. It sets the execution's percent-complete
 * variable to zero and, at debug level, logs which user started it. No nodes are locked, unlike
 * the action workflow's start listener.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
    private static final long serialVersionUID = -8293833762203033627L;
    private static final Logger LOGGER = Logger.getLogger(StartListener.class);
    
    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Execute");
        }
        
        // Set the percentage completed variable to 0
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        // Log the start of the workflow
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        // The initiator is read from the current authentication context, so it names the user
        // running the start, not a run-as system user.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(initiator + " started this workflow");
        }
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("End");
        }
    }
}
