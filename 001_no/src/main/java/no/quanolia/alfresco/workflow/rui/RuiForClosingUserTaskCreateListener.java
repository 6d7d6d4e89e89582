/*
 * Handles creation of the closing task. It records the start time and copies the due date onto the
 * task when one is set. Unlike the "for action" create listener, it reads the due date from the
 * task's variables rather than the execution's, and it does not set candidates.
 */
package no.quanolia.alfresco.workflow.rui;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class RuiForClosingUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = 8148541075422479090L;

	private static final Logger LOGGER = Logger.getLogger(RuiForClosingUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}

		setTaskStartTime(task);

		Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DUE_DATE);
		if (dueDate != null) {
			task.setDueDate(dueDate);
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}
}
