package no.quanolia.alfresco.workflow.actions;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Set due date to same as issue due date, if available
 */
public class CloseActionUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = 7037641632992634071L;
	private final static Logger logger = Logger.getLogger(CloseActionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Set due date
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_ISSUE_DUE_DATE);

		if (dueDate != null)
		{
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);

			task.setDueDate(dueDate);
		}
		// Runs whether or not a due date exists.
		super.setTaskStartTime(task);
	}

}
