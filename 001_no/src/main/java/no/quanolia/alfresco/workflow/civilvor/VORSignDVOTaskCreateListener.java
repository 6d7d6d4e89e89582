/*
 * Prepares the "sign DVO" task on creation by calling setTaskStartTime and then initTaskVariables,
 * with trace logging around them. Unlike the other create listeners shown, it unlocks no nodes.
 */
package no.quanolia.alfresco.workflow.civilvor;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Task creation {@link org.activiti.engine.delegate.TaskListener} for the "VOR - Sign DVO" user task.
 * 
 */
public class VORSignDVOTaskCreateListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORSignDVOTaskCreateListener.class);
    private static final long serialVersionUID = 6022151566395365639L;

    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOG.isTraceEnabled()) LOG.trace("Entering");
        setTaskStartTime(task);
        initTaskVariables(task);
        if (LOG.isTraceEnabled()) LOG.trace("Finished");
    }

}
