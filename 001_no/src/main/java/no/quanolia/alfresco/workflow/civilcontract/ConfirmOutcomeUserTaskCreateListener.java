/*
 * Records the start time on a newly created civil contract confirm-outcome task through
 * setTaskStartTime, with trace logging around the call.
 */
package no.quanolia.alfresco.workflow.civilcontract;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = -3809040975607377506L;

    private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        // Trace messages are written only when trace level is enabled; the start time is set
        // either way.
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        setTaskStartTime(task);
        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
