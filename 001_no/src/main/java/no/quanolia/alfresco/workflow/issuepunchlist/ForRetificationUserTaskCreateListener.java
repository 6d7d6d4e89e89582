/*
 * When the rectification task is created, records its start time and gives it the issue punch list
 * due date held at execution level, if one is set.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForRetificationUserTaskCreateListener extends AbstractTaskListener
{

	private static final long serialVersionUID = -8820738648640110508L;

	private static final Logger logger = Logger.getLogger(ForRetificationUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task)
	{
		if( logger.isTraceEnabled() )
		{
			logger.trace("Execute");
		}

		setTaskStartTime(task);

		// A null execution variable leaves the task's due date unchanged, and the due date comes
		// from execution scope rather than task scope.
		Date dueDate = (Date)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_ISSUEPUNCH_DUE_DATE);
		if( dueDate != null )
		{
			if( logger.isTraceEnabled() )
			{
				logger.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);
		}

		if( logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}

}
