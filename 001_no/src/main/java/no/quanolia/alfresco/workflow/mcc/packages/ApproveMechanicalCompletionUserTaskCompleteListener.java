package no.quanolia.alfresco.workflow.mcc.packages;

import java.io.Serializable;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Update the MCC Packages item node depending on outcome of the approveMechanicalCompletionUserTask.
 */
public class ApproveMechanicalCompletionUserTaskCompleteListener extends MCCPackagesAbstractTaskListener {

  private final static long serialVersionUID = 4856721690012138190L;

  private static final Logger LOGGER = Logger.getLogger(ApproveMechanicalCompletionUserTaskCompleteListener.class);

  /**
   * Set the status from the task outcome, sync the commissioning package and update the MCC packages item.
   *
   * @param task the task.
   */
  @Override
  public void notifyInternal(DelegateTask task) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entering");
    }

    // Retrieve related datalist item from process variable
    final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

    // Retrieve related datalist item node ref
    final NodeRef datalistItem = relatedDatalistItem.getNodeRef();

    // Get outcome from task
    final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME);

    // Get services
    final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

    // RunAs system to update the datalist item
    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
      @Override
      public Void doWork() throws Exception {

        // Sync selected assoc to datalist item in Activiti execution
        setWorkflowTaskAndAssoc(task, getLyseWorkflowUtil().getServiceRegistry().getNodeService(), datalistItem,
            LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE,
            LyseWorkflowModel.PROP_MCC_PACKAGES_COMMISSIONING_PACKAGE,
            LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);

        // Any other outcome leaves the status task variable unchanged, and that value is still
        // written to the item.
        if (LyseWorkflowModel.MCCPackagesApproveMechanicalCompletionUserTaskOutcome.APPROVED.getValue().equals(outcome)) {

          // Persist task variables
          getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue());
        } else if (LyseWorkflowModel.MCCPackagesApproveMechanicalCompletionUserTaskOutcome.REJECTED.getValue().equals(outcome)) {

          // Persist task variables
          getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED.getValue());
        }

        // Copy the commissioning status from the linked commissioning package, or clear it
        List<AssociationRef> comissioningAssocs = nodeService.getTargetAssocs(datalistItem, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
        // With no linked package both the status and the text copy are cleared; with a link only
        // the status is refreshed and the text property is left as it was.
        if (comissioningAssocs.isEmpty()) {
          nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, null);
          nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_PACKAGE_AS_TEXT, null);
        } else {
          // Only the first association is used; any further targets are ignored.
          nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, nodeService.getProperty(comissioningAssocs.get(0).getTargetRef(), LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
        }

        // Persist data in MCC packages datalist item
        nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_STATUS, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_PACKAGES_STATUS));

        // Remove MC package assocs of commissioning packages other than the linked one
        syncAssociations(datalistItem);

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

  /**
   * Detaches this item from every commissioning package that points to it except the one it links
   * to: the other package's link to this item is removed. When the item links to no package, every
   * package pointing to it is processed.
   */
  private void syncAssociations(final NodeRef mccPackagesItem) {
    final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
    List<AssociationRef> cmList = nodeService.getSourceAssocs(mccPackagesItem, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
    List<AssociationRef> syncedAssocList = nodeService.getTargetAssocs(mccPackagesItem, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
    NodeRef syncedAssoc=null;
    if (! syncedAssocList.isEmpty()){
      syncedAssoc=syncedAssocList.get(0).getTargetRef();
    }
    for (AssociationRef cmItem : cmList) {
      NodeRef cmNode = cmItem.getSourceRef();
      if (!cmNode.equals(syncedAssoc)){
        List<AssociationRef> cmMCPackages = nodeService.getTargetAssocs(cmNode, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
        if (!cmMCPackages.isEmpty()){
          nodeService.removeAssociation(cmNode, mccPackagesItem, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
        }
      }
    }

  }
}
