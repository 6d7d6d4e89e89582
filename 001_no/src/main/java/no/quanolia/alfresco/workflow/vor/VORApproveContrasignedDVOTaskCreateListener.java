/*
 * On creation of the contrasigned-DVO approval task, records the start time and initialises task
 * variables. It then unlocks the signed document, which the matching complete listener locks again
 * when the task ends.
 */
package no.quanolia.alfresco.workflow.vor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class VORApproveContrasignedDVOTaskCreateListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedDVOTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");
        setTaskStartTime(task);
        initTaskVariables(task);

        // Runs in the current user's context, not inside runAsSystem.
        workflowUtil.unlockNodes(workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT));

        if (LOG.isTraceEnabled())
            LOG.trace("Finished");
    }

}
