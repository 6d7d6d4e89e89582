/*
 * At workflow start, this sets percent complete to zero. It turns the linked EPB data-list item's
 * contract, supplier and installation-responsible associations into authority names. Each name is
 * stored in its own candidate-group execution variable. All three lookups follow the same pattern:
 * list target associations, then read each target's authority name.
 */
package no.quanolia.alfresco.workflow.epb;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = 559629372301229933L;
	private static final Logger logger = Logger.getLogger(StartListener.class);

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		
		// Sets progress to 0 so the variable exists before any task updates it.
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
		// Used only in the debug message below; the initiator is not stored.
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();

		if (logger.isDebugEnabled()) {
			logger.debug(initiator + " started this workflow");
		}
		
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// The related data-list item variable must already be present at start; if the lookup
		// yields null, getNodeRef throws.
		ActivitiScriptNode datalistEpbItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistEpbItem = datalistEpbItemScriptNode.getNodeRef();
		
		List<AssociationRef> contractorCivilAssocs = nodeService.getTargetAssocs(datalistEpbItem, LyseDatalistModel.ASSOC_EPB_CONTRACT);
		String contractorCivilGroupName = null;
		// Each pass overwrites the name, so with several targets the last one wins: targets A then
		// B give B's authority name. With no associations, null is stored.
		for (AssociationRef contractorCivilAssoc: contractorCivilAssocs) {
			NodeRef contractorGroupNodeRef = contractorCivilAssoc.getTargetRef();
			// The cast assumes the authority-name property holds a String.
			contractorCivilGroupName = (String)nodeService.getProperty(contractorGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_EPB_CONTRACT_CANDIDATE_GROUP, contractorCivilGroupName);
		
		List<AssociationRef> supplierAssocs = nodeService.getTargetAssocs(datalistEpbItem, LyseDatalistModel.ASSOC_EPB_SUPPLIER);
		String supplierGroupName = null;
		// As above, the last supplier target wins, and none stores null.
		for (AssociationRef supplierAssoc: supplierAssocs) {
			NodeRef supplierGroupNodeRef = supplierAssoc.getTargetRef();
			supplierGroupName = (String)nodeService.getProperty(supplierGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_EPB_SUPPLIER_CANDIDATE_GROUP, supplierGroupName);
		

		List<AssociationRef> installationResponsibleAssocs = nodeService.getTargetAssocs(datalistEpbItem, LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE);
		String installationResponsibleGroupName = null;
		// As above, the last installation-responsible target wins, and none stores null.
		for (AssociationRef installationResponsibleAssoc: installationResponsibleAssocs) {
			NodeRef installationResponsibleGroupNodeRef = installationResponsibleAssoc.getTargetRef();
			installationResponsibleGroupName = (String)nodeService.getProperty(installationResponsibleGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_EPB_INSTALLATION_RESPONSIBLE_CANDIDATE_GROUP, installationResponsibleGroupName);
	}

}
