/*
 * Handles completion of the close-order user task. It turns the chosen outcome into an
 * accommodation status in the task variables, then copies all task values to the linked datalist
 * item under system authentication. After that it calls postTaskTransitionActivity and copies the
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

public class CloseOrderAccommodationUserTaskCompleteListener extends AbstractAccommodationTaskListener {
    private static final long serialVersionUID = 1939039994694651230L;
    /**
     * The logger is named after the runtime class.
     */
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
        // The item reference is read outside the system block because postTaskTransitionActivity
        // needs it afterwards.
        ActivitiScriptNode datalistAccommodationItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
                                                                                                                                 LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        NodeRef datalistAccommodationItem = datalistAccommodationItemScriptNode.getNodeRef();
        // The variable is final because the anonymous RunAsWork below reads it.
        final String updateOrderTaskOutcome = (String) this.getLyseWorkflowUtil().getTaskVar(task,
                                                                                             LyseWorkflowModel.PROP_INTERFACE_ACCOMMODATION_CLOSE_ORDER_TASK_OUTCOME);
        // The status update and the datalist copy run with system rights, whoever completes the
        // task.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // The constant is on the left of equals, so a null outcome matches neither branch.
                // Any unmatched outcome leaves the status task variable as it was.
                if (LyseWorkflowModel.CloseOrderAccommodationUserTaskOutcome.CLOSE_ORDER.getValue().equals(updateOrderTaskOutcome)) {
                    CloseOrderAccommodationUserTaskCompleteListener.this.getLyseWorkflowUtil().setTaskVar(task,
                                                                                                          LyseModel.PROP_INTERFACE_ACCO_STATUS,
                                                                                                          LyseModel.AccommodationStatus.CLOSE_ORDER.getValue());
                } else if (LyseWorkflowModel.CloseOrderAccommodationUserTaskOutcome.CLOSED.getValue().equals(updateOrderTaskOutcome)) {
                    CloseOrderAccommodationUserTaskCompleteListener.this.getLyseWorkflowUtil().setTaskVar(task,
                                                                                                          LyseModel.PROP_INTERFACE_ACCO_STATUS,
                                                                                                          LyseModel.AccommodationStatus.CLOSED.getValue());
                }
                // The copy runs for every outcome and always after the status is set, so the item
                // receives either the new status or the unchanged one.
                CloseOrderAccommodationUserTaskCompleteListener.this.copyAccommodationTaskVariablesToDatalistItem(task);
                return null;
            }
        });

        // Runs outside the system block, under the completing user's authentication, with the
        // outcome as read before.
        this.postTaskTransitionActivity(task, datalistAccommodationItem, updateOrderTaskOutcome);

        // This comes last, so execution scope gets the status set above and the attachment
        // variables the copy step reset.
        this.getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("End");
        }
    }

}
