package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.apache.log4j.Logger;

/**
 * Task creation {@link TaskListener} for "VO - Report quantities VO" user task
 * in the VO based variation workflow.
 * 
 */
public class VORReportQuantitiesVOTaskCreateListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORReportQuantitiesVOTaskCreateListener.class);
    private static final long serialVersionUID = -2991476027110872812L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled()) LOG.trace("Entering");

        // Start time and task variables are set before the unlock.
        setTaskStartTime(task);
        initTaskVariables(task);

        //Unlock nodes that has been locked earlier in this workflow
        ActivitiScriptNodeList contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT);
        // Contra-signed documents locked by an earlier completion are unlocked so they can be
        // edited during this task.
        workflowUtil.unlockNodes(contrasignedDocuments);

        if (LOG.isTraceEnabled()) LOG.trace("Finished");
    }

}
