/*
 * On creation of the confirm outcome task, only records the task start time, with trace logging
 * around it.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -5718843373045382794L;

	private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		this.setTaskStartTime(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
