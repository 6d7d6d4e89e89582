/*
 * Start listener for the new-version execution that only writes trace lines on entry and exit,
 * reading and changing no variables or nodes.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartNewVersionExecutionStartListener extends AbstractStartListener {

	private static final long serialVersionUID = -6103922509913083270L;
	private static final Logger LOGGER = Logger.getLogger(StartNewVersionExecutionStartListener.class);

	@Override
	public void notify(final DelegateExecution execution) throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}
}
