/*
 * On creation of the mark-as-done user task, stamps the task start time and gives the task the
 * workflow's due date.
 */
package no.quanolia.alfresco.workflow.riskmanagement;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

/**
 * Set task start time and due date
 *
 */
public class MarkAsDoneUserTaskCreateListener extends AbstractTaskListener {
	
	private static final long serialVersionUID = 4449624427751027915L;
	private static final Logger logger = Logger.getLogger(MarkAsDoneUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		if(logger.isTraceEnabled()) logger.trace("Execute");
		
		setTaskStartTime(task);
		
		DelegateExecution execution = task.getExecution();
		
		// The due date is read from the execution's workflow due-date variable and stored as the
		// task's due-date variable, so this task shares the deadline set for the whole workflow.
		getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, 
				getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE));
		
		if(logger.isTraceEnabled()) logger.trace("End MarkAsDoneUserTaskCreateListener");
	
	}

	


}
