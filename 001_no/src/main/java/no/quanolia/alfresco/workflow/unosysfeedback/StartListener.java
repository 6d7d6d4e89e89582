/*
 * Workflow start listener that sets the execution's percent-complete variable to 0 and logs, at
 * debug level, the fully authenticated user as the one who started the workflow.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

    private static final long serialVersionUID = -2166313925860494935L;
    private static final Logger logger = Logger.getLogger(StartListener.class);

    public void notify(final DelegateExecution execution) throws Exception {
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        // Read only for the debug message; the user is not stored anywhere.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (logger.isDebugEnabled()) {
            logger.debug(initiator + " started this workflow");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
    }
}
