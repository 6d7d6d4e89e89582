/*
 * Create listener for the company discussion user task: on task creation it calls the inherited
 * setTaskStartTime helper between trace log lines and does nothing else.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCreateListener extends AbstractTaskListener {
	
	private static final Logger logger = Logger.getLogger(CompanyDiscussionUserTaskCreateListener.class);
	private static final long serialVersionUID = -7006888713285180932L;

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
