/*
 * When the for-closing user task is created, records its start time and, if the IRL due date task
 * variable is set, makes that date the task's due date.
 */
package no.quanolia.alfresco.workflow.irl;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -4844648751714159961L;
	private static final Logger logger = Logger.getLogger(ForClosingUserTaskCreateListener.class);
		
	@Override
	public void notifyInternal(DelegateTask task)
	{
		if(logger.isTraceEnabled())
			logger.trace("Execute");
		
		setTaskStartTime(task);
		
		Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IRL_DUE_DATE);
		
		// A null due date leaves the task's own due date as it was.
		if(dueDate != null)
			task.setDueDate(dueDate);
		
		if(logger.isTraceEnabled())
			logger.trace("End");
	}

}
