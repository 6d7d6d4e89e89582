/*
 * Records the start time of the approve-trial-run task when the task is created.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ApproveTrialRunUserTaskCreateListener extends AbstractCommissioningPackagesTaskListener {
    private static final long serialVersionUID = 8200729330054624720L;
    private static final Logger LOGGER = Logger.getLogger(ApproveTrialRunUserTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // Uses the shared helper from the task listener base, so start times are stored the same
        // way as in the other create listeners.
        setTaskStartTime(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
