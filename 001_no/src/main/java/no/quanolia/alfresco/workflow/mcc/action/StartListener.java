/*
 * Runs when a workflow execution starts: it collects the nodes held in the execution's attachments
 * association and locks all of them through the shared workflow utility, so they cannot be changed
 * while the workflow is running.
 */
package no.quanolia.alfresco.workflow.mcc.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
    private static final long serialVersionUID = -2594441287842773092L;
    private static final Logger logger = Logger.getLogger(StartListener.class);
    
    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Starting workflow");
        }

        // Lock all of the attachments
        getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
    }

}
