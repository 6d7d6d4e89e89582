/*
 * When this task is created, this listener records its start time. If the execution holds a punch
 * due date, that date becomes the task's due date; with none, the due date is left unchanged.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForRetificationUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -2975856859715353523L;
	private static final Logger logger = Logger.getLogger(ForRetificationUserTaskCreateListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Execute");
		
		setTaskStartTime(task);
		
		// The verification complete listener writes this execution variable when an item is
		// returned or closed with comments, so the value read here reflects the latest due date.
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_CIVIL_PUNCH_DUE_DATE);
		if (dueDate != null) {
			if (logger.isTraceEnabled()) logger.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}				
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}
}
