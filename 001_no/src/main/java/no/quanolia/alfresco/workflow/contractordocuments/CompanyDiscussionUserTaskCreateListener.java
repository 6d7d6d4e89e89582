/*
 * When the company discussion task is created, this records the task's start time through the
 * base-class helper, with trace logging around the call.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCreateListener extends
		AbstractTaskListener {
	private static final long serialVersionUID = 84807984591341285L;

	private static final Logger logger = Logger
			.getLogger(CompanyDiscussionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// This is the only work this listener does; setTaskStartTime is inherited from
		// AbstractTaskListener.
		setTaskStartTime(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
