/*
 * Start listener for the issue/punch list process that sets the workflow's percent-complete
 * execution variable to zero when the process starts. It also logs the starting user at debug
 * level.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = 3071737568922409530L;
	private static final Logger logger = Logger.getLogger(StartListener.class);

	public void notify(DelegateExecution execution) throws Exception {
        if(logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        /* Set percentage completed */
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        // The fully authenticated user at start time is treated as the initiator; it is used only
        // in the debug message.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if(logger.isDebugEnabled()) {
            logger.debug(initiator + " started this workflow");
        }
    }

}
