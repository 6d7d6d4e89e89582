/*
 * Runs when a prepare-for-action user task is created. It copies the issue due date held on the
 * workflow execution onto the new task, then records the task start time through the shared base
 * listener.
 */
package no.quanolia.alfresco.workflow.actions;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class PrepareForActionUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -8664312282125128277L;
	private final Logger logger = Logger.getLogger(getClass());

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Set due date
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_ISSUE_DUE_DATE);
		// A missing execution due date leaves the task's due date as it is.
		if (dueDate != null) {
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}
		
		super.setTaskStartTime(task);
	}

}
