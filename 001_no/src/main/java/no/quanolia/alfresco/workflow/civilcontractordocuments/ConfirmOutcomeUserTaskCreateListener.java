/*
 * Create listener for the confirm outcome user task; its only work is the inherited
 * setTaskStartTime call, wrapped in trace logging at entry and exit.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCreateListener extends AbstractTaskListener {
	
	private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCreateListener.class);
	private static final long serialVersionUID = 3318275412950326913L;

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
