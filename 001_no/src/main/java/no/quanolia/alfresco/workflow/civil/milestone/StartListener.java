/*
 * Start listener for the civil milestone workflow whose notify only writes a trace message when
 * tracing is on, and never calls super.notify.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
	private static final Logger logger = Logger.getLogger(StartListener.class);
    private static final long serialVersionUID = 4876916787731057300L;

    public void notify(DelegateExecution execution) throws Exception {
    	if (logger.isTraceEnabled())
    		logger.trace("Execute");
    }
}
