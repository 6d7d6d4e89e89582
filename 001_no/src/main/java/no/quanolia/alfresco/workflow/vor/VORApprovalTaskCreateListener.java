/*
 * On creation of the VOR approval task, records the task start time and initialises its task
 * variables, with no document locking changes.
 */
package no.quanolia.alfresco.workflow.vor;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class VORApprovalTaskCreateListener extends VORAbstractTaskListener {
    private Logger LOG = Logger.getLogger(VORApprovalTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");
        setTaskStartTime(task);
        initTaskVariables(task);
        if (LOG.isTraceEnabled())
            LOG.trace("Finished");
    }

}
