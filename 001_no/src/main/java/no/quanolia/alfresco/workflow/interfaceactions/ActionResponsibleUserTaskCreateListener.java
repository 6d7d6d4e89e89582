/*
 * When the responsible user's task is created, this records its start time and copies the
 * workflow's standard due date from the execution onto the task.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ActionResponsibleUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4069269604689424270L;

	private final Logger logger = Logger.getLogger(this.getClass());

	@Override
	public void notifyInternal(final DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		setTaskStartTime(task);

		// PrepareForActionUserTaskCompleteListener fills this execution variable from the action
		// due date. When it is absent, the task's due date is left as is.
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				WorkflowModel.PROP_DUE_DATE);

		if (dueDate != null) {

			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
