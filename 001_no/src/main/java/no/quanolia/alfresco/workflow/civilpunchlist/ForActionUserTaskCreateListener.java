/*
 * When the for-action task is created, this listener records its start time. If the execution
 * holds a punch due date, that date becomes the task's due date; otherwise the task's due date is
 * left as it is.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4909784169027789620L;
	private static final Logger logger = Logger.getLogger(ForActionUserTaskCreateListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Execute");
		
		setTaskStartTime(task);
		
		// The date is read from execution scope, which the verification complete listener updates
		// on a return outcome, so a returned item gets the changed deadline.
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_CIVIL_PUNCH_DUE_DATE);
		if (dueDate != null) {
			if (logger.isTraceEnabled()) logger.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}				
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}
}
