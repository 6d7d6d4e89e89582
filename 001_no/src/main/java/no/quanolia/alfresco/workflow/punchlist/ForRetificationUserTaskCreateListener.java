/*
 * Runs when the ForRetification task is created. It records the task start time and, if the
 * execution carries a punch due date, uses it as the task's due date. A missing date leaves the
 * task's due date untouched.
 */
package no.quanolia.alfresco.workflow.punchlist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForRetificationUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -4844648751714159961L;

	private static final Logger logger = Logger.getLogger(ForRetificationUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		setTaskStartTime(task);

		// Populate due date from execution var - if available
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_PUNCH_DUE_DATE);
		if (dueDate != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			// The verification complete listener writes this execution variable when it accepts a
			// new due date, so a task created after that gets the updated date.
			task.setDueDate(dueDate);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
