/*
 * When the mark-as-closed user task is created, records its start time and copies the
 * workflow-wide due date from the execution onto the task's own due-date variable, so the task
 * carries the same deadline as the workflow it belongs to.
 */
package no.quanolia.alfresco.workflow.riskmanagement;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class MarkAsClosedUserTaskCreateListener extends AbstractTaskListener {
	
	private static final long serialVersionUID = 146700100252738819L;
	private static final Logger logger = Logger
			.getLogger(MarkAsClosedUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		if(logger.isTraceEnabled()) logger.trace("Execute");
		
		setTaskStartTime(task);

		DelegateExecution execution = task.getExecution();
		
		getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, 
				getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE));

		if(logger.isTraceEnabled()) logger.trace("End");
		
	}

	
}
