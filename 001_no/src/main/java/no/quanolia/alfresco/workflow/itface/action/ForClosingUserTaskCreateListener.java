/*
 * Sets the due date of a new interface for-closing task from the action due date stored on the
 * related data list item, then records the task start time.
 */
package no.quanolia.alfresco.workflow.itface.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = 2357736601321715209L;
	private static Logger logger = Logger.getLogger(ForClosingUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The date is read from the item's node property rather than from an execution variable,
		// so the value currently on the item is what the task gets.
		final Date dueDate = (Date) getLyseWorkflowUtil().getServiceRegistry().getNodeService().getProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE);
		// With no due date on the item, the task keeps whatever due date it was created with.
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
