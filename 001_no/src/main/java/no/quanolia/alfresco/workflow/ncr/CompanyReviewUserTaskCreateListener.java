/*
 * When the company-review task is created, this records its start time and, if the workflow has a
 * due date, gives the task that same due date.
 */
package no.quanolia.alfresco.workflow.ncr;

import java.util.Date;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.apache.log4j.Logger;

public class CompanyReviewUserTaskCreateListener extends AbstractTaskListener
{

    private static final long serialVersionUID = -2259788263626930636L;
    private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task)
    {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        setTaskStartTime(task);

        // The execution variable must be a Date or absent; a value of any other type fails the
        // cast.
        Date workflowDueDate = (Date) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
                WorkflowModel.PROP_WORKFLOW_DUE_DATE);
        // When no workflow due date is set, the task's own due date is left as it is.
        if (workflowDueDate != null)
            getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, workflowDueDate);

        if (logger.isTraceEnabled())
            logger.trace("End");
    }

}
