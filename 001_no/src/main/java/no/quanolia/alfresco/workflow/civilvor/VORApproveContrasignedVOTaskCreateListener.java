/*
 * Prepares a newly created task for approving a contrasigned VO. It records the start time,
 * initialises task variables, and then unlocks the signed-document nodes inside a runAsSystem
 * callback. The matching complete listener locks the same list again.
 */
package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.log4j.Logger;

/**
 * Listener that is invoked when the VOR "Approve Contrasigned VO" task is created.
 * 
 */
public class VORApproveContrasignedVOTaskCreateListener extends VORAbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedVOTaskCreateListener.class);

    private static final long serialVersionUID = -8210040966444859277L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entering");
        }

	setTaskStartTime(task);
        initTaskVariables(task);

        // Only the unlock runs inside this callback, and it returns null because the work has no
        // result.
        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

	    @Override
	    public Void doWork() throws Exception {
		// Unlock the signed documents
		workflowUtil.unlockNodes(workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT));
		return null;
	    }
        });


        if (LOG.isTraceEnabled()) {
            LOG.trace("Finished");
        }
    }
}
