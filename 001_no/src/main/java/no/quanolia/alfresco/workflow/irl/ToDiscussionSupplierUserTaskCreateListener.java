/*
 * When the supplier discussion task is created, records its start time and gives it the IRL due
 * date held as a task variable.
 */
package no.quanolia.alfresco.workflow.irl;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ToDiscussionSupplierUserTaskCreateListener extends AbstractTaskListener
{

	private static final long serialVersionUID = -4844648751714159961L;

	private static final Logger logger = Logger.getLogger(ToDiscussionSupplierUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task)
	{
		if( logger.isTraceEnabled() )
		{
			logger.trace("Execute");
		}

		setTaskStartTime(task);

		// A null due date variable leaves the task's own due date as it was.
		Date dueDate = (Date)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IRL_DUE_DATE);
		if( dueDate != null )
		{
			task.setDueDate(dueDate);
		}

		if( logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}

}
