/*
 * Records the start time on a newly created contractor discussion task through setTaskStartTime,
 * with trace logging around the call.
 */
package no.quanolia.alfresco.workflow.civilcontract;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ContractorDiscussionUserTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = 3992890784362902743L;

    private static final Logger logger = Logger.getLogger(ContractorDiscussionUserTaskCreateListener.class);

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
