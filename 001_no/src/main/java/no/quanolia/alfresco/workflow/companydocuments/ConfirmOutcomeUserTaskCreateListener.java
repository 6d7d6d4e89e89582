/*
 * Deprecated listener that only records the start time of a confirm-outcome task when it is
 * created, using the shared setTaskStartTime helper.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

@Deprecated
public class ConfirmOutcomeUserTaskCreateListener extends AbstractTaskListener {

	private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCreateListener.class);
	private static final long serialVersionUID = 7574279982162293435L;


	@Override
	public void notifyInternal(DelegateTask task) {

		if(logger.isTraceEnabled()) logger.trace("Execute");

		setTaskStartTime(task);

		if(logger.isTraceEnabled()) logger.trace("End");

	}
}
