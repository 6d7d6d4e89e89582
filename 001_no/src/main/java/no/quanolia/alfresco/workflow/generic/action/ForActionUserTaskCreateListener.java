/*
 * Prepares a new action task: the task's due date comes from the execution's generic action due
 * date when one is set, candidates are assigned through the workflow utility, and the base class
 * records the start time.
 */
package no.quanolia.alfresco.workflow.generic.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener  extends AbstractTaskListener {

	private static final long serialVersionUID = -1930015155864612978L;
	private final Logger logger = Logger
			.getLogger(getClass());
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if(logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		Date dueDate = (Date)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_GENERIC_ACTION_DUE_DATE);
		// If the execution has no due date, the task keeps its current due date.
		if(dueDate != null) {
			if(logger.isTraceEnabled()) {
				logger.trace("Setting due date to: " + dueDate);
			}
			task.setDueDate(dueDate);
		}
		workflowUtil.setCandidates(task);
		super.setTaskStartTime(task);
	}

}
