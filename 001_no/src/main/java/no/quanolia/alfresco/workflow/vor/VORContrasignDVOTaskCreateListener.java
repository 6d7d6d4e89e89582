/*
 * On creation of the DVO contrasign task, records the start time, initialises task variables and
 * unlocks the contrasigned documents attached to the task.
 */
package no.quanolia.alfresco.workflow.vor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.apache.log4j.Logger;

public class VORContrasignDVOTaskCreateListener extends VORAbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(VORContrasignDVOTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");

        setTaskStartTime(task);
        initTaskVariables(task);
        // The contrasigned documents are fetched from the task after initTaskVariables has run and
        // are unlocked in the current user's context, without runAsSystem.
        ActivitiScriptNodeList contrasignedDocuments = workflowUtil.getNodeList(task,
                LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT);
        workflowUtil.unlockNodes(contrasignedDocuments);

        if (LOG.isTraceEnabled())
            LOG.trace("Finished");
    }

}
