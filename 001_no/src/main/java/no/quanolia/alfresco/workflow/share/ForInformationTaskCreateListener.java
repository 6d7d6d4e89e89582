/*
 * Task-create listener for information tasks that writes an info-level log line and then records
 * the task start time through the base class helper setTaskStartTime.
 */
package no.quanolia.alfresco.workflow.share;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForInformationTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -2032506779763155598L;
	
	private static Logger logger = Logger.getLogger(ForInformationTaskCreateListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		logger.info("notify, setting task start time...");
		super.setTaskStartTime(task);
	}

}
