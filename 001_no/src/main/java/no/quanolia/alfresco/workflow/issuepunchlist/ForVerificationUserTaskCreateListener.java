/*
 * Task-create listener for the verification task; it records the task start time through the
 * inherited setTaskStartTime and logs entry and exit at trace level.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForVerificationUserTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = 4993616450449293754L;
    private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if(logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        
        setTaskStartTime(task);

        if(logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }

}
