package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.apache.log4j.Logger;

/**
 * Task creation {@link TaskListener} for the "VOR - Contrasign VO P" user task.
 * 
 */
public class VORContrasignVOTaskCreateListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORContrasignVOTaskCreateListener.class);
    private static final long serialVersionUID = -2991476027110872812L;

    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOG.isTraceEnabled()) LOG.trace("Entering");
        
        // Start time and task variables are set before unlocking so they exist even if unlocking
        // fails.
        setTaskStartTime(task);
        initTaskVariables(task);

        //Unlock nodes that has been locked earlier in this workflow
        ActivitiScriptNodeList contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT);
        // The documents locked when an earlier task completed are unlocked so they can be edited
        // again in this task.
        workflowUtil.unlockNodes(contrasignedDocuments);

        if (LOG.isTraceEnabled()) LOG.trace("Finished");
    }
}
