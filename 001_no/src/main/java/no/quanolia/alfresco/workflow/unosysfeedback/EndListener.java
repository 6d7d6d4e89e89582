/*
 * Execution end listener for the feedback workflow that writes a trace entry and then hands all
 * work to the parent notify with the same execution.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class EndListener extends AbstractEndListener {
	
	private static final long serialVersionUID = -6475897834288992300L;

	private static final Logger logger = Logger.getLogger(EndListener.class);
	

	/**
	 * Public no-argument constructor, so the listener can be created reflectively.
	 */
	public EndListener() {
		
	}
	

    public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
				
		super.notify(execution);

	}

}
