/*
 * Prepares a newly created "Contrasign DVO" task. It records the task's start time, initialises
 * its task variables, and then unlocks the nodes listed under the contrasigned-document
 * association.
 */
package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.apache.log4j.Logger;

/**
 * Listener that is invoked when the VOR workflow's "Contrasign DVO" task is created.
 * 
 */
public class VORContrasignDVOTaskCreateListener extends VORAbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(VORContrasignDVOTaskCreateListener.class);
    
    private static final long serialVersionUID = -2360464166002450840L;

    @Override
    public void notifyInternal(DelegateTask task) {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("Entering");
	}

	setTaskStartTime(task);
	initTaskVariables(task);

	// Unlock the documents to contrasign.
	ActivitiScriptNodeList contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT);
	// This runs after initTaskVariables and is called directly, not inside a runAsSystem callback
	// like the unlock in the VO approval create listener.
	workflowUtil.unlockNodes(contrasignedDocuments);

	if (LOG.isTraceEnabled()) {
	    LOG.trace("Finished");
	}
    }
}
