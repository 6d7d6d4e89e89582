/*
 * When a task is created, records its start time and, if the task carries an agreed date, makes
 * that date the task's due date.
 */
package no.quanolia.alfresco.workflow.ias;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class InterfaceReadyUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4844648751714159961L;
	private static final Logger logger = Logger.getLogger(InterfaceReadyUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		setTaskStartTime(task);
		
		// The variable is cast to Date, so it must hold a Date or be unset; when it is null the
		// task keeps whatever due date it already had.
		Date agreedDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_IAS_AGREED_DATE);
		if (agreedDate != null) {
			task.setDueDate(agreedDate);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
