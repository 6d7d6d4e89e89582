/*
 * When the for-action user task is created, records its start time through the inherited helper
 * and gives the task the workflow's due date, read from the execution.
 */
package no.quanolia.alfresco.workflow.hse.sja;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 7009698138303858676L;

	private static final Logger LOGGER = Logger.getLogger(ForActionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Execute");
		}
		setTaskStartTime(task);

		// Set due date
		Date workflowDueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE);
		// A missing workflow due date is passed on as null.
		task.setDueDate(workflowDueDate);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("End");
		}
	}

}
