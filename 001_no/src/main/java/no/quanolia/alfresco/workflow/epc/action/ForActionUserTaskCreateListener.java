/*
 * Prepares a new for-action task. It uses the issue due date stored on the execution as the task
 * due date when one is present, records the task start time and sets candidates through the
 * workflow helper.
 */
package no.quanolia.alfresco.workflow.epc.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -1930015155864612978L;

	private final Logger logger = Logger.getLogger(this.getClass());

	@Override
	public void notifyInternal(DelegateTask task) {

		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Use the due date stored on the execution
		final Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_ISSUE_DUE_DATE);
		// Without a stored date the task keeps the due date it already has.
		if (dueDate != null) {
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}

		setTaskStartTime(task);
		workflowUtil.setCandidates(task);

	}

}
