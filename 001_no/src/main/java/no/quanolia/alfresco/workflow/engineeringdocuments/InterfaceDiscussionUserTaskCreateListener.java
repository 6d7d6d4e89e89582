/*
 * Runs when the interface discussion task is created and only records the task start time, with
 * trace logging around it.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class InterfaceDiscussionUserTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = 84807984591341285L;

    private static final Logger logger = Logger.getLogger(InterfaceDiscussionUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        // The start time is set by the inherited helper.
        setTaskStartTime(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }

}
