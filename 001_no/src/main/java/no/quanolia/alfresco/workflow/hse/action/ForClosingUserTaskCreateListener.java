/*
 * When the HSE for-closing user task is created, uses the execution's WorkflowModel.PROP_DUE_DATE
 * as the task due date if set, then records the start time.
 */
package no.quanolia.alfresco.workflow.hse.action;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

/**
 * Task create listener that sets the user task's due date to that of the due date process variable.
 *
 */
public class ForClosingUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -8000398493539483037L;
	private static Logger logger = Logger.getLogger(ForClosingUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		// The for-action complete listener stores the HSE due date under this execution variable,
		// so that date reaches this task.
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE);
		
		// With a null due date the task keeps the due date it was created with.
		if (dueDate != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			
			task.setDueDate(dueDate);
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
		// Called last, after any due date has been applied.
		super.setTaskStartTime(task);
	}
}
