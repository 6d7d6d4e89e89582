/*
 * When the originator's approval task is created, this records its start time and copies the
 * action due date from the execution variables onto the task.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Sets the desired due date.
 * 
 *
 */
public class ActionOriginatorApprovalUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -5965662916616370640L;

	private final Logger logger = Logger.getLogger(this.getClass());

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		setTaskStartTime(task);

		// The date is the one PrepareForActionUserTaskCompleteListener writes into the execution.
		// If none is present, the task's due date is left unchanged.
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE);

		if (dueDate != null) {

			if (logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);

		}
	}
}
