/*
 * Start listener for the share workflow that reads the comment type and the share restriction from
 * the execution and only logs them at trace level, changing no workflow or repository state.
 */
package no.quanolia.alfresco.workflow.share;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class ShareWorkflowStartListener extends AbstractStartListener {

    private static final Logger LOG = Logger.getLogger(ShareWorkflowStartListener.class);
    private static final long serialVersionUID = -2454736163310896211L;

    /**
     * Both variables are read on every call, even when trace logging is off, and an unset variable
     * appears as null in the log line.
     */
    public void notify(DelegateExecution execution) throws Exception {
        String commentType = (String) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.PROP_SHARE_COMMENT_TYPE);
        String shareRestriction = (String) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.PROP_SHARE_RESTRICTION);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Comment type: %s, share restriction: %s", commentType, shareRestriction));
        }
    }
}
