/*
 * When a for-action task is created, sets its due date from the site query due date on the
 * execution, if one is present, and then records the task start time.
 */
package no.quanolia.alfresco.workflow.sitequery;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {
	
	private static final long serialVersionUID = -1930015155864612978L;
	
	private final Logger logger = Logger.getLogger(this.getClass());

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		Date dueDate = (Date) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_SITE_QUERY_DUE_DATE);

		// Without a due date on the execution, this listener leaves the task's due date untouched.
		if (dueDate != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			
			task.setDueDate(dueDate);
		}
		
		super.setTaskStartTime(task);
	}

}
