/*
 * Task-create listener for commenting tasks whose only action is to record the task start time
 * through the base class helper setTaskStartTime.
 */
package no.quanolia.alfresco.workflow.share;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ForCommentingTaskCreateListener extends AbstractTaskListener {
    private static final long serialVersionUID = -2032506779763155598L;

    private static Logger LOG = Logger.getLogger(ForCommentingTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        super.setTaskStartTime(task);
    }
}
