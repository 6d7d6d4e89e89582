/*
 * When the responsible user's task is created, copies the execution's standard due date onto the
 * task if one is set, then records the task start time.
 */
package no.quanolia.alfresco.workflow.actions;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ActionResponsibleUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -6228427391065966303L;
	private static Logger logger = Logger.getLogger(ActionResponsibleUserTaskCreateListener.class);

	/**
	 * Set due date
	 */
	@Override
	public void notifyInternal(DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Set due date
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE);
		// Reads the standard due date, not the issue due date.
		// PrepareForActionUserTaskCompleteListener fills the standard due date from the issue due
		// date.
		if (dueDate != null)
		{
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);

			task.setDueDate(dueDate);
		}

		if (logger.isTraceEnabled())
			logger.trace("End");
		
		// Runs whether or not a due date was found.
		super.setTaskStartTime(task);
	}
}
