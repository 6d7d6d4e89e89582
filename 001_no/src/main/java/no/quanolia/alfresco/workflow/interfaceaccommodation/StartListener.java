/*
 * At workflow start, sets the execution's percent-complete variable to 0 and logs at debug level
 * which user started it.
 */
package no.quanolia.alfresco.workflow.interfaceaccommodation;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
    private static final Logger logger = Logger.getLogger(StartListener.class);
    private static final long serialVersionUID = 8891647164997085005L;

    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        // The int 0 is autoboxed to Integer.
        this.getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
        // This is the fully authenticated user, not any run-as identity; it is used only in the
        // debug message.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (logger.isDebugEnabled()) {
            logger.debug(initiator + " started this workflow");
        }

    }
}
