package no.quanolia.alfresco.workflow.civil.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * This class listens for the user task creation event of the For Action task in
 * a Civil Action workflow. It sets the due date on the task from the process
 * variables and sets the candidates on the task.
 * 
 */
public class ForActionUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -2953249847837648049L;

	private final Logger logger = Logger
			.getLogger(getClass());

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");

		// Get the due date from the execution and set the due date on the
		// workflow task
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseModel.PROP_HSE_DUE_DATE);
		// A missing due date leaves the task's own due date untouched.
		if (dueDate != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);
		}

		super.setTaskStartTime(task);

		// Candidates are set last, after the due date and start time.
		workflowUtil.setCandidates(task);

	}
}
