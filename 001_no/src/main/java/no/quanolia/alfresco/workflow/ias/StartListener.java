/*
 * Prepares a new workflow instance before any task runs. It sets the percent-complete execution
 * variable to zero and logs the initiating user at debug level. It then reads the interface
 * receiver and supplier groups from associations on the related datalist item. Their authority
 * names are stored in the two candidate-group execution variables. The related datalist item must
 * already be set as an execution variable when notify runs.
 */
package no.quanolia.alfresco.workflow.ias;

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
	
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		//initialize progress value
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
		
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
		if (logger.isDebugEnabled()) {
			logger.debug(initiator + " started this workflow");
		}
		
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		// Precondition: the related datalist item must be an ActivitiScriptNode execution
		// variable, or the cast or getNodeRef call fails.
		ActivitiScriptNode datalistIasItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
		NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();
		//set interface receiver candidate group
		List<AssociationRef> receiverAssocs = nodeService.getTargetAssocs(datalistIasItem, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);
		String receiverGroupName = null;
		// Each iteration overwrites the name, so with several receiver associations the last
		// target returned wins; with none, null is stored.
		for (AssociationRef receiverAssoc : receiverAssocs) {
			NodeRef receiverGroupNodeRef = receiverAssoc.getTargetRef();
			receiverGroupName = (String) nodeService.getProperty(receiverGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_IAS_INTERFACE_RECEIVER_CANDIDATE_GROUP, receiverGroupName);
		
		//set interface supplier candidate group
		List<AssociationRef> supplierAssocs = nodeService.getTargetAssocs(datalistIasItem, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
		String supplierGroupName = null;
		// Same rule as for the receiver: the last association's authority name wins, and none
		// leaves null.
		for (AssociationRef supplierAssoc : supplierAssocs) {
			NodeRef supplierGroupNodeRef = supplierAssoc.getTargetRef();
			supplierGroupName = (String) nodeService.getProperty(supplierGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		// Both group variables are written even when their value is null.
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_IAS_INTERFACE_SUPPLIER_CANDIDATE_GROUP, supplierGroupName);
	}
}
