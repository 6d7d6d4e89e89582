/*
 * When the for-action user task is created, sets the task due date from the execution's HSE due
 * date when one exists, then sets candidates and records the start time.
 */
package no.quanolia.alfresco.workflow.hse.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Sets the due date and candidates for the task
 * 
 */
public class ForActionUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -1930015155864612978L;
	/**
	 * Built from getClass(), so a subclass logs under its own class name.
	 */
	private final Logger logger = Logger.getLogger(this.getClass());
	
	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		// Reads the HSE due date property from the execution, unlike the for-closing create
		// listener, which reads WorkflowModel.PROP_DUE_DATE.
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_HSE_DUE_DATE);
		
		if (dueDate != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);
		}

		workflowUtil.setCandidates(task);
		super.setTaskStartTime(task);
	}
}
