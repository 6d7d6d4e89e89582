/*
 * Runs when the for-action user task is created. It dates the task from the execution's
 * action-with-project due date, if one is set, and records the task start time via the base
 * listener.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 5827141416296771318L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Set due date
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE);
		if (dueDate != null) {
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}
		
		// The start time is recorded whether or not a due date was found.
		super.setTaskStartTime(task);
	}
}
