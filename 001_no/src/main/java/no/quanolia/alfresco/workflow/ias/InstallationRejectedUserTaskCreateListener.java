/*
 * On task creation, records the task's start time through the inherited setTaskStartTime and logs
 * entry and exit at trace level; it sets no due date or other variables.
 */
package no.quanolia.alfresco.workflow.ias;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class InstallationRejectedUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4844648751714159961L;
	private static final Logger logger = Logger.getLogger(InstallationRejectedUserTaskCreateListener.class);
	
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
