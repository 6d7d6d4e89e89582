/*
 * Handles completion of the prepare-order user task. When the outcome matches prepare-order, it
 * sets the accommodation status task variable to the prepare-order status. It then copies all task
 * values to the linked datalist item as system, calls postTaskTransitionActivity, and copies the
 * task variables to execution scope.
 */
package no.quanolia.alfresco.workflow.interfaceaccommodation;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class PrepareOrderAccommodationUserTaskCompleteListener extends AbstractAccommodationTaskListener {
    private static final long serialVersionUID = -5496172989546342737L;
    private final Logger logger = Logger.getLogger(this.getClass());

    /*
     * (non-Javadoc)
     * @see no.quanolia.alfresco.workflow.AbstractTaskListener#notifyInternal(org.activiti.engine.delegate.DelegateTask)
     */
    @Override
    public void notifyInternal(final DelegateTask task) {
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("Execute");
        }
        // The item reference is read before the system block because postTaskTransitionActivity
        // needs it afterwards.
        ActivitiScriptNode datalistAccommodationItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
                                                                                                                                 LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        NodeRef datalistAccommodationItem = datalistAccommodationItemScriptNode.getNodeRef();
        // The variable is final so the anonymous RunAsWork can read it.
        final String prepareOrderTaskOutcome = (String) this.getLyseWorkflowUtil().getTaskVar(task,
                                                                                              LyseWorkflowModel.PROP_INTERFACE_ACCOMMODATION_PREPARE_ORDER_TASK_OUTCOME);
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // There is one recognised outcome; any other value, null included, leaves the
                // status task variable unchanged.
                if (LyseWorkflowModel.PrepareOrderAccommodationUserTaskOutcome.PREPARE_ORDER.getValue().equals(prepareOrderTaskOutcome)) {
                    PrepareOrderAccommodationUserTaskCompleteListener.this.getLyseWorkflowUtil().setTaskVar(task,
                                                                                                             LyseModel.PROP_INTERFACE_ACCO_STATUS,
                                                                                                             LyseModel.AccommodationStatus.PREPARE_ORDER.getValue());
                }
                // The copy runs for every outcome, after any status change, under system rights.
                PrepareOrderAccommodationUserTaskCompleteListener.this.copyAccommodationTaskVariablesToDatalistItem(task);
                return null;
            }
        });

        // Runs under the completing user's authentication, outside the system block.
        this.postTaskTransitionActivity(task, datalistAccommodationItem, prepareOrderTaskOutcome);

        // This comes last, so execution scope receives the updated status and the reset attachment
        // variables.
        this.getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("End");
        }
    }

}
