/*
 * On creation of the contrasigned-VO approval task, records the start time and initialises task
 * variables. It then unlocks the signed document under the system account; the matching complete
 * listener locks it again when the task ends.
 */
package no.quanolia.alfresco.workflow.vor;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.apache.log4j.Logger;

public class VORApproveContrasignedVOTaskCreateListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedVOTaskCreateListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");

        setTaskStartTime(task);
        initTaskVariables(task);

        // The unlock is wrapped in runAsSystem, so it is done as the system account rather than as
        // the user the task event runs for.
        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

            @Override
            public Void doWork() throws Exception {
                workflowUtil.unlockNodes(workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT));

                return null;
            }

        });

        if (LOG.isTraceEnabled())
            LOG.trace("Finished");
    }
}
