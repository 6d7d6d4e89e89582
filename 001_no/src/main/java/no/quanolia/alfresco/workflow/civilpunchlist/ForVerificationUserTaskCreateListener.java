/*
 * When the verification task is created, only its start time is recorded; unlike the other two
 * create listeners, it does not copy the execution due date onto the task.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForVerificationUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 5789627471323223354L;
	private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCreateListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Execute");
		
		setTaskStartTime(task);
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}
}
