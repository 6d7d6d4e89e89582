/*
 * Overrides the inherited notify with a method that only writes a trace message and never calls
 * super.notify, so any notify logic in the parent is not run here.
 */
package no.quanolia.alfresco.workflow.milestone;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = 559629372301229933L;

	private static final Logger logger = Logger.getLogger(StartListener.class);
	
	@Override
	public void notify(final DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) logger.trace("Execute");
	}
}
