package no.quanolia.alfresco.workflow.mcc.packages;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Update the MCC packages item node depending on the outcome of the approveCompletionUserTask.
 */
public class ApproveCompletionUserTaskCompleteListener extends MCCPackagesAbstractTaskListener {

  private final static long serialVersionUID = -7988310319056271814L;

  private static final Logger LOGGER = Logger.getLogger(ApproveCompletionUserTaskCompleteListener.class);

  /**
   * Set the status from the task outcome and update the MCC packages item.
   *
   * @param task the task.
   */
  @Override
  public void notifyInternal(DelegateTask task) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entering");
    }

    // Retrieve related datalist item from process variable
    ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

    // Retrieve related datalist item node ref
    final NodeRef datalistItem = relatedDatalistItem.getNodeRef();

    // Get outcome from task
    final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_COMPLETION_USER_TASK_OUTCOME);

    // Get services
    final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

    // RunAs system to update the datalist item
    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
      // Work runs as the system user so the item can be updated whatever the assignee's
      // permissions.
      @Override
      public Void doWork() throws Exception {
        // An outcome matching neither value leaves the status task variable as it was, so the
        // status written below is whatever the task already held, possibly null.
        if (LyseWorkflowModel.MCCPackagesApproveCompletionUserTaskOutcome.APPROVED.getValue().equals(outcome)) {

          // Persist task variables
          getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.COMPLETION_APPROVED.getValue());
        } else if (LyseWorkflowModel.MCCPackagesApproveCompletionUserTaskOutcome.REJECTED.getValue().equals(outcome)) {

          // Persist task variables
          getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.COMPLETION_REJECTED.getValue());
        }

        // Persist data in MCC packages datalist item
        nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_STATUS, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS));

        return null;
      }
    }, AuthenticationUtil.getSystemUserName());

    // Post task transition activity
    postTaskTransitionActivity(task, datalistItem, outcome);

    // Set for process variable availability
    getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Exiting");
    }
  }
}
