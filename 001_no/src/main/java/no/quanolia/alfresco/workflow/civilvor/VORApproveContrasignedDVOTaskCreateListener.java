/*
 * Prepares a newly created task for approving a contrasigned DVO. It records the start time,
 * initialises task variables, and then unlocks the signed-document nodes.
 */
package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Listener that is invoked when the VOR "Approve Contrasigned DVO" task is created.
 * 
 */
public class VORApproveContrasignedDVOTaskCreateListener extends VORAbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedDVOTaskCreateListener.class);

    private static final long serialVersionUID = -1446755778510143185L;

    @Override
    public void notifyInternal(DelegateTask task) {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("Entering");
	}

	setTaskStartTime(task);
	initTaskVariables(task);
	// Here the signed-document variable is read as a list through getNodeList. The matching
	// complete listener reads the same variable as a single node.
	workflowUtil.unlockNodes(workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT));

	if (LOG.isTraceEnabled()) {
	    LOG.trace("Finished");
	}
    }
}
