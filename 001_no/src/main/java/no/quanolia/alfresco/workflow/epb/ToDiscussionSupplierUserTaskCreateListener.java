/*
 * Records the start time of a newly created supplier discussion task through the inherited
 * setTaskStartTime, with trace logging around it on entry and exit.
 */
package no.quanolia.alfresco.workflow.epb;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ToDiscussionSupplierUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -4844648751714159961L;

	private static final Logger logger = Logger.getLogger(ToDiscussionSupplierUserTaskCreateListener.class);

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
