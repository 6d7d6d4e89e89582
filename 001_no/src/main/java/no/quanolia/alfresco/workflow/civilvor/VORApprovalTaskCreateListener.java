/*
 * Prepares a newly created VOR approval task by recording its start time and then initialising its
 * task variables; it makes no repository changes.
 */
package no.quanolia.alfresco.workflow.civilvor;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Listener that is invoked when the VOR workflow's "Approval" task is created.
 * 
 */
public class VORApprovalTaskCreateListener extends VORAbstractTaskListener {

    private static final long serialVersionUID = 1461604806738544721L;

    private Logger LOG = Logger.getLogger(VORApprovalTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entering");
        }

	setTaskStartTime(task);
	initTaskVariables(task);

        if (LOG.isTraceEnabled()) {
            LOG.trace("Finished");
        }
    }
}
