/*
 * Marks the related civil correspondence datalist item as closed when the workflow execution ends,
 * then hands control to the parent end listener.
 */
package no.quanolia.alfresco.workflow.civilcorrespondence;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class ExecutionEnd extends AbstractEndListener implements
		ExecutionListener {
	private static final long serialVersionUID = -7251417729249972321L;
	
	/**
	 * Shared utility instance used to read execution variables and reach the service registry.
	 */
	private final LyseWorkflowUtil utils = LyseWorkflowUtilImpl.getInstance();

	
	@Override
	public void notify(DelegateExecution execution) throws Exception {
		final NodeService nodeService = utils.getServiceRegistry().getNodeService();
		
    	
        Object item = utils.getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        
        // Only an ActivitiScriptNode is handled; a null or plain NodeRef variable leaves the
        // status unchanged, but the parent listener still runs.
        if(item instanceof ActivitiScriptNode)
        {
        	ActivitiScriptNode asn = (ActivitiScriptNode)item;
            final NodeRef datalistItem = asn.getNodeRef();
            
            // The status write runs as the system user, so it does not depend on the permissions
            // of whoever ends the workflow.
            AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
            {
                @Override
                public Void doWork() throws Exception
                {
                	/*
                	 * For every end of workflow the status should be changed to closed
                	 */
                	
        	        nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS, LyseDatalistModel.CivilCorrespondenceStatus.CLOSED.getValue());

        	        return null;
                }
            }, AuthenticationUtil.getSystemUserName());
        }
		// The parent's end handling always runs after the status step, whether or not an item was
		// found.
		super.notify(execution);
	}
}
