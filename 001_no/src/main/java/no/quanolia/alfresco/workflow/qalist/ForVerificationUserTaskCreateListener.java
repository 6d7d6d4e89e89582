package no.quanolia.alfresco.workflow.qalist;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * This listener is called when a user task is created.
 * It records the start time of the task.
 */
public class ForVerificationUserTaskCreateListener extends AbstractTaskListener {
    private static final long serialVersionUID = -4844648751714159961L;
    private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        // Records only the start time; no due date is applied to verification tasks.
        setTaskStartTime(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
