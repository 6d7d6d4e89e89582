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
 * Update the MCC packages item node when the approveTakeOverUserTask is completed.
 */
public class ApproveTakeOverUserTaskCompleteListener extends MCCPackagesAbstractTaskListener {

  private final static long serialVersionUID = -973124540504811504L;

  private static final Logger LOGGER = Logger.getLogger(ApproveTakeOverUserTaskCompleteListener.class);

  /**
   * Set the status to take over approved and update the MCC packages item.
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
    final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_TAKE_OVER_USER_TASK_OUTCOME);

    // Get services
    final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

    // RunAs system to update the datalist item
    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
      // The outcome is not checked; completing this task always sets take-over approved.
      @Override
      public Void doWork() throws Exception {

        // Persist task variables
        getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.TAKE_OVER_APPROVED.getValue());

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
