/*
 * Records the start time of the approve-commissioning-complete task when the task is created,
 * using the inherited helper.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ApproveCommissioningCompleteUserTaskCreateListener extends AbstractCommissioningPackagesTaskListener {
    private static final long serialVersionUID = -5590834021409015110L;
    private static final Logger LOGGER = Logger.getLogger(ApproveCommissioningCompleteUserTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }

        // Stamps the task so that later handling of this task can rely on a start time being
        // present.
        setTaskStartTime(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
