/*
 * Starts an MCC packages workflow by setting its percent-complete execution variable to zero and,
 * at debug level, logging the fully authenticated user who started it.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {     
    private static final long serialVersionUID = 8618640217130709100L;

    private static final Logger LOGGER = Logger.getLogger(StartListener.class);
    
    public void notify(DelegateExecution execution) throws Exception {        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Execute");
        }
        
        // Zero is written on the execution so the workflow begins at zero percent complete.
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
        
        // The user is fetched only for the debug message below and is not stored.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(initiator + " started this workflow");
        }
                       
        if (LOGGER.isTraceEnabled())
               {
                       LOGGER.trace("End");
               }        
    }
}
