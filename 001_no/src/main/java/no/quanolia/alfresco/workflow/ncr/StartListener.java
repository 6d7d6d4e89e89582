/*
 * Start listener for the NCR process. Its override only writes a trace log and never calls the
 * inherited notify.
 */
package no.quanolia.alfresco.workflow.ncr;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = 559629372301229933L;

	private static final Logger logger = Logger.getLogger(StartListener.class);

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
	}
}
