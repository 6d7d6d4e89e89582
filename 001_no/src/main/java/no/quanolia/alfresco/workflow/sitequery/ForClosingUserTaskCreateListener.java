/*
 * When a for-closing task is created, sets its due date from the workflow-model due date on the
 * execution, which the for-action complete listener copies there, and then records the task start
 * time.
 */
package no.quanolia.alfresco.workflow.sitequery;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCreateListener extends AbstractTaskListener {
	
	private static final long serialVersionUID = -8000398493539483037L;

	private static Logger logger = Logger.getLogger(ForClosingUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		Date dueDate = (Date) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE);

		// A missing due date leaves the task's due date untouched, and the start time is still
		// recorded afterwards.
		if (dueDate != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			
			task.setDueDate(dueDate);
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
		
		super.setTaskStartTime(task);
	}

}
