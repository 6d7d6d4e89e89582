/*
 * When the user task is created, this records its start time. If the task holds a
 * ready-for-installation date, that date becomes the task's due date.
 */
package no.quanolia.alfresco.workflow.epb;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ReadyForInstallationUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4844648751714159961L;
	private static final Logger logger = Logger.getLogger(ReadyForInstallationUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		setTaskStartTime(task);
		Date readyForInstallationDueDate = (Date)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_READY_FOR_INSTALLATION);
		// A null date keeps the task's existing due date; the cast throws if the variable holds
		// something other than a Date.
		if (readyForInstallationDueDate != null) {
			task.setDueDate(readyForInstallationDueDate);
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
