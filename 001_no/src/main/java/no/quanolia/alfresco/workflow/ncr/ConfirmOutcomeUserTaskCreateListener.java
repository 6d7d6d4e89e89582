/*
 * When the confirm-outcome task is created, this records its start time, with trace messages
 * before and after when trace logging is enabled.
 */
package no.quanolia.alfresco.workflow.ncr;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCreateListener extends AbstractTaskListener
{

    private static final long serialVersionUID = -5718843373045382794L;
    private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task)
    {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        setTaskStartTime(task);

        if (logger.isTraceEnabled())
            logger.trace("End");
    }

}
