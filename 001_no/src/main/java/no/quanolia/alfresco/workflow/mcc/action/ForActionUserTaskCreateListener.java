/*
 * Sets a new action task's due date from the execution's due date variable when one is present,
 * then records the task start time.
 */
package no.quanolia.alfresco.workflow.mcc.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -1930015155864612978L;
	private final Logger logger = Logger.getLogger(getClass());

	@Override
	public void notifyInternal(DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), (LyseModel.PROP_MCC_DUE_DATE));
		// A null date leaves the task's existing due date untouched.
		if (dueDate != null)
		{
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);
			
			task.setDueDate(dueDate);
		}

		// The start time is recorded whether or not a due date was found.
		super.setTaskStartTime(task);
	}
}
