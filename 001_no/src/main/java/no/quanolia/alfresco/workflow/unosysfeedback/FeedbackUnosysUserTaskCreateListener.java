/*
 * Task-create listener for the feedback user task that records the task's start time through the
 * inherited setTaskStartTime, with trace entries written before and after.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class FeedbackUnosysUserTaskCreateListener extends AbstractTaskListener {
	
    private static final Logger logger = Logger.getLogger(FeedbackUnosysUserTaskCreateListener.class);
    
    private static final long serialVersionUID = -4753772863167312336L;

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
