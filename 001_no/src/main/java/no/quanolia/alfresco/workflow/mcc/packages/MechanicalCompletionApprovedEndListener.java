package no.quanolia.alfresco.workflow.mcc.packages;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Runs when the mechanical-completion-approved step ends and marks the package as ready for take
 * over.
 */
public class MechanicalCompletionApprovedEndListener extends AbstractEndListener {

  private static final long serialVersionUID = -2672949719386061334L;

  private static final Logger LOGGER = Logger.getLogger(MechanicalCompletionApprovedEndListener.class);

  /**
   * Sets the status to ready for take over.
   *
   * @param execution delegation execution
   */
  @Override
  public void notify(final DelegateExecution execution) throws Exception {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entering");
    }

    // Retrieve related datalist item from process variable

    ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

    // Retrieve related datalist item node ref
    final NodeRef civilMeasuredQuantityItem = relatedDatalistItem.getNodeRef();

    // Get nodeService

    final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

    // RunAs system to update the mccPackagesItem
    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
      @Override
      public Void doWork() throws Exception {

        // Setting the ready for take over status both into execution and datalist item

        getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.READY_FOR_TAKE_OVER.getValue());

        nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.READY_FOR_TAKE_OVER.getValue());

        return null;
      }
    });

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Exiting");
    }

  }
}
