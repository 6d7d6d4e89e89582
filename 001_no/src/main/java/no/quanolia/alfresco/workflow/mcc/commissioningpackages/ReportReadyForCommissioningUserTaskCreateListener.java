/*
 * Records the start time of the report-ready-for-commissioning task when the task is created.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ReportReadyForCommissioningUserTaskCreateListener extends AbstractCommissioningPackagesTaskListener {
    private static final long serialVersionUID = 2039116249814803935L;
    private static final Logger LOGGER = Logger.getLogger(ReportReadyForCommissioningUserTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // Start time is set at creation through the shared helper, matching the other create
        // listeners in this workflow.
        setTaskStartTime(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
