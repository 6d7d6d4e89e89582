/*
 * At the start of the site query workflow, takes the execution's data list attachments node list
 * and passes it to the shared workflow util's lockNodes. It only logs a trace line and sets no
 * variables.
 */
package no.quanolia.alfresco.workflow.sitequery;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

    private static final Logger logger = Logger.getLogger(StartListener.class);
    private static final long serialVersionUID = -8524163416208314724L;

    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Starting workflow");
        }

        getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
    }
}
