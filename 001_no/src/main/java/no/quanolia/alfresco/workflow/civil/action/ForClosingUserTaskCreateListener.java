/*
 * Gives a newly created for closing task the workflow due date held on the execution, which the
 * for action completion listener sets, and then records the task start time.
 */
package no.quanolia.alfresco.workflow.civil.action;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

/**
 * This class listens for the create event of the "for closing" user task for a
 * civil action workflow.
 * 
 */
public class ForClosingUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = 7152831691445135590L;

	private static Logger logger = Logger
			.getLogger(ForClosingUserTaskCreateListener.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Execute");
		Date dueDate = (Date) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), WorkflowModel.PROP_DUE_DATE);
		// With no due date on the execution, the task keeps whatever due date it already has.
		if (dueDate != null) {
			if (logger.isTraceEnabled())
				logger.trace("Setting due date to: " + dueDate);
			task.setDueDate(dueDate);
		}
		if (logger.isTraceEnabled())
			logger.trace("End");
		
        super.setTaskStartTime(task);
	}

}
