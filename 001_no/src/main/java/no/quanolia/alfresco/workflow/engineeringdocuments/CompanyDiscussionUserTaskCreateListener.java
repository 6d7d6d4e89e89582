/*
 * When this user task is created, records its start time through the inherited helper and does
 * nothing else, apart from trace logging on entry and exit.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = 84807984591341285L;
	private static final Logger logger = Logger.getLogger(CompanyDiscussionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if(logger.isTraceEnabled()) logger.trace("Execute");

		this.setTaskStartTime(task);

		if(logger.isTraceEnabled()) logger.trace("End");
	}
}
