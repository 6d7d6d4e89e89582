package no.quanolia.alfresco.workflow.punchlist;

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

    /**
     * Only records the start time; this listener sets no due date, unlike the QA list for-action
     * create listener.
     */
    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        setTaskStartTime(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
