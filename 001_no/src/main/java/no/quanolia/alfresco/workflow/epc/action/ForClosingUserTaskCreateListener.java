/*
 * Prepares a newly created closing task: when the execution holds a due date, the task gets that
 * same due date, and the base class then records the task start time.
 */
package no.quanolia.alfresco.workflow.epc.action;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -8000398493539483037L;

	private static Logger logger = Logger.getLogger(ForClosingUserTaskCreateListener.class);

	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		Date due_date = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE);
		// If the execution has no due date, the task's due date is left untouched.
		if (due_date != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + due_date);
			}
			task.setDueDate(due_date);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
		super.setTaskStartTime(task);

	}

}
