package no.quanolia.alfresco.workflow.qalist;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * This listener is called when a user task is created.
 * It records the start time of the task and sets the QA due date, if any, as the due date of the task.
 */
public class ForActionUserTaskCreateListener extends AbstractTaskListener {
    private static final long serialVersionUID = -4844648751714159961L;
    private static final Logger logger = Logger.getLogger(ForActionUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        setTaskStartTime(task);

        // The due date comes from the execution, where the verification task stores an updated
        // date on RETURN, so a returned task gets the new deadline.
        Date dueDate = (Date)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseModel.PROP_QA_DUE_DATE);

        // With no QA due date the task keeps whatever due date it already had.
        if (dueDate != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Setting due date to: " + dueDate);
            }
            task.setDueDate(dueDate);
        }


        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }


}
