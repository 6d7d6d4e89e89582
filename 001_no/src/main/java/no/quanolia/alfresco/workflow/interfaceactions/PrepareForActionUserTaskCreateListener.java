/*
 * When the prepare-for-action task is created, this records its start time and copies any action
 * due date already held in the execution onto the task.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Sets the desired due date.
 * 
 *
 */
public class PrepareForActionUserTaskCreateListener extends
        AbstractTaskListener {
    private static final long serialVersionUID = -1541425423642501649L;

    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        setTaskStartTime(task);

        // If the execution holds no action due date yet, the task's own due date is left
        // untouched.
        Date dueDate = (Date) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(),
                        LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE);

        if (dueDate != null) {

            if (logger.isTraceEnabled()) {
                logger.trace("Setting due date to: " + dueDate);
            }
            task.setDueDate(dueDate);

        }

    }

}
