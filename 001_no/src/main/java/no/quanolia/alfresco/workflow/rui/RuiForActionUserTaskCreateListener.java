/*
 * Handles creation of the "for action" task. It records the start time and, when the execution
 * scope holds a due date, applies that date to the task. It then sets the task's candidates.
 */
package no.quanolia.alfresco.workflow.rui;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;
import no.quanolia.alfresco.workflow.punchlist.ForActionUserTaskCreateListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class RuiForActionUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -1798657962096241418L;

	private static final Logger LOGGER = Logger.getLogger(ForActionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}

		setTaskStartTime(task);

		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
		    LyseModel.PROP_HSE_DUE_DATE);
		// If no due date exists in execution scope, the task keeps whatever due date it already
		// had.
		if (dueDate != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);
		}

		workflowUtil.setCandidates(task);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
