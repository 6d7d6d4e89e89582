/*
 * Sets a new closing task's due date from the execution's standard due date, then records the
 * start time. ForActionUserTaskCompleteListener writes that due date from its task's due-date
 * variable.
 */
package no.quanolia.alfresco.workflow.mcc.action;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -8000398493539483037L;
	private static Logger logger = Logger.getLogger(ForClosingUserTaskCreateListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE);
		// When the action task had no due date, the variable is null and the closing task keeps
		// the due date it was created with.
		if (dueDate != null)
		{
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);
			
			task.setDueDate(dueDate);
		}

		if (logger.isTraceEnabled())
			logger.trace("End");

        super.setTaskStartTime(task);
	}
}
