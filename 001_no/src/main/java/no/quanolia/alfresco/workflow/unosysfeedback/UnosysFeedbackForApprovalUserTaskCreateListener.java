/*
 * Task-create listener for the approval user task. Its only effect is the inherited
 * setTaskStartTime call on the new task, wrapped in trace entries, the same as the create listener
 * for the feedback task.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class UnosysFeedbackForApprovalUserTaskCreateListener extends AbstractTaskListener {

    private static final Logger logger = Logger.getLogger(UnosysFeedbackForApprovalUserTaskCreateListener.class);
    
    private static final long serialVersionUID = -8437769438472016545L;

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        setTaskStartTime(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }

}
