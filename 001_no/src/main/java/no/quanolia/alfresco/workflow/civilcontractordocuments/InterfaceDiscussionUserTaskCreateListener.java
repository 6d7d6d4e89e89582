/*
 * Create listener for the interface discussion user task, doing nothing beyond calling the
 * inherited setTaskStartTime with trace logging around it.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class InterfaceDiscussionUserTaskCreateListener extends AbstractTaskListener {
	
	private static final Logger logger = Logger.getLogger(InterfaceDiscussionUserTaskCreateListener.class);
	private static final long serialVersionUID = 7913612985713864640L;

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
