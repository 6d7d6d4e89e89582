package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Task creation {@link org.activiti.engine.delegate.TaskListener} for the "VOR - Contractor entry" user task.
 * 
 */
public class VOREntryTaskCreateListener extends VORAbstractTaskListener {
    private static final long serialVersionUID = -8278959950848634733L;
    private static Logger LOG = Logger.getLogger(VOREntryTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOG.isTraceEnabled()) LOG.trace("Entering");

        // Start time and task variables are set first, then attachments locked by an earlier
        // completion are released for editing.
        setTaskStartTime(task);
        initTaskVariables(task);

        //Unlock nodes that has been locked earlier
        workflowUtil.unlockNodes(workflowUtil.getNodeList(task, LyseDatalistModel.ASSOC_ATTACHMENTS));

        // An empty or null attachment list is passed straight to unlockNodes.
        if (LOG.isTraceEnabled()) LOG.trace("Exiting");
    }
}
