/*
 * Runs when the for-closing user task is created. It takes the due date from the execution's
 * standard due date variable, which the for-action completion listener fills, sets it on the task
 * when present, then records the task start time.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 5518573127387401669L;
	private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Execute");

		// Set due date
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE);
		if (dueDate != null) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}
		
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("End");
		
		super.setTaskStartTime(task);
	}

}
