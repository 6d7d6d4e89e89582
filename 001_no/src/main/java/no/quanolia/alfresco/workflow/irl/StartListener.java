/*
 * Sets up an IRL workflow when its execution starts. Progress is set to 0 percent, and the
 * starting user is logged at debug level. The definer and supplier groups linked to the related
 * data list item become execution variables. Each group name is the authority name property of an
 * association target, read through the node service.
 */
package no.quanolia.alfresco.workflow.irl;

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

public class StartListener extends AbstractStartListener
{
	private static final long serialVersionUID = 559629372301229933L;
	private static final Logger logger = Logger.getLogger(StartListener.class);
	
	public void notify(DelegateExecution execution) throws Exception
	{
		if(logger.isTraceEnabled())
			logger.trace("Execute");
		
		//Activiti workflow progress percentage
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
		
		//Log the user who started the workflow
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();

        if (logger.isDebugEnabled())
        	logger.debug(initiator + " started this workflow");
		
		//Copy data list item variables into workflow variables (we need to use these later)
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistIrlItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The related data list item must already be set as an execution variable when this
		// listener runs.
		NodeRef datalistIrlItem = datalistIrlItemScriptNode.getNodeRef();
		
		// Fetch definer group from data list
		List <AssociationRef> definerAssocs = nodeService.getTargetAssocs(datalistIrlItem, LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER);
		String definerGroupName = null;
		
		// When there are several definer targets, each one overwrites the one before, so the last
		// one returned wins. For targets whose authority names are A then B, B is stored. With no
		// targets the name stays null, and null is stored.
		for (AssociationRef definerAssoc : definerAssocs)
		{
		    NodeRef definerGroupNodeRef = definerAssoc.getTargetRef();
		    
		    definerGroupName = (String) nodeService.getProperty(definerGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_IRL_DEFINER_CANDIDATE_GROUP, definerGroupName);
		
		// Fetch supplier group from data list
		List <AssociationRef> supplierAssocs = nodeService.getTargetAssocs(datalistIrlItem, LyseDatalistModel.ASSOC_IRL_SUPPLIER);
		String supplierGroupName = null;
		
		// Same rule as for the definer: the last target wins, and no target gives null.
		for (AssociationRef supplierAssoc : supplierAssocs)
		{
		    NodeRef supplierGroupNodeRef = supplierAssoc.getTargetRef();
		    
		    supplierGroupName = (String)nodeService.getProperty(supplierGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		}
		
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_LYSE_IRL_SUPPLIER_CANDIDATE_GROUP, supplierGroupName);
	}
}
