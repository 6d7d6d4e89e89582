/*
 * Prepares the contrasign task when it is created. It records the task start time and initialises
 * the task variables. It also unlocks the contrasigned documents so they can be changed while the
 * task is open; the complete listener locks them again.
 */
package no.quanolia.alfresco.workflow.vor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.apache.log4j.Logger;

public class VORContrasignVOTaskCreateListener extends VORAbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(VORContrasignVOTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Entering");
    	}

    	setTaskStartTime(task);
        initTaskVariables(task);

    	final ActivitiScriptNodeList contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT);
    	workflowUtil.unlockNodes(contrasignedDocuments);

    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Finished");
    	}
	}

}
