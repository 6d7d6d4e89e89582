/*
 * Task-create hook for the "for action" user task that does no work on the task and only writes
 * trace messages on entry and exit.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -9002952864120852550L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
    	if (logger.isTraceEnabled()) logger.trace("Execute");
    	
    	// Do nothing
    	
    	if (logger.isTraceEnabled()) logger.trace("End");
    }
}
