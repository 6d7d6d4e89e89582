/*
 * Handles completion of the milestone documentation task by setting the milestone datalist item to
 * FOR_APPROVAL and copying the forecast date onto it. Any milestone documents and attachments are
 * then filed into the item's folder and linked to it. Milestone documents are locked before they
 * are moved, whereas attachments are locked after. Task variables are copied to execution scope
 * first, repository writes run as the system user, and the raw outcome string is passed to the
 * transition activity at the end.
 */
package no.quanolia.alfresco.workflow.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.MilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class DocumentMilestoneTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = 3334901325116030597L;

	private static final Logger logger = Logger.getLogger(DocumentMilestoneTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Start");
		
        workflowUtil.copyTaskVariablesToExecutionScope(task);

		final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        if (logger.isTraceEnabled()) logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

        final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();

		// The outcome is kept as the raw string read from the task. Unlike the approval listeners,
		// it is not parsed into an enum or used to choose the status.
		final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_DOCUMENT_MILESTONE_TASK_OUTCOME);

        RunAsWork<Void> action = new RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {
		        // The status becomes FOR_APPROVAL whatever the outcome is.
		        nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_MILESTONE_STATUS, MilestoneStatus.FOR_APPROVAL.getValue());
		        nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_MILESTONE_FORECAST_DATE, 
		    			(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseDatalistModel.PROP_MILESTONE_FORECAST_DATE));
		    	
		        // lock milestone documents
		        ActivitiScriptNodeList milestoneDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS);
		        if (logger.isTraceEnabled()) logger.trace("Milestone documents: " + milestoneDocuments);
		        // Both a missing list and an empty one skip this branch. The documents are locked
		        // first and then moved and associated.
		        if (milestoneDocuments != null && milestoneDocuments.size() > 0) {
		            workflowUtil.lockNodes(milestoneDocuments);
		    
		            // String.valueOf is used here, so a missing ID would yield the folder sub-name
		            // "null" instead of throwing.
		            moveToAttachmentsFolder("Milestones and invoicing", String.valueOf(nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID)), 
		            		milestoneDatalistItem, milestoneDocuments.getNodeReferences());
		        
		            associateToDatalist(milestoneDatalistItem, milestoneDocuments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                }
		                
		        // move and share attachments
		        ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		        // Attachments are checked only for null, so an empty list still reaches the move
		        // and lock calls. They are locked after being moved and associated, the reverse of
		        // the milestone documents above.
		        if (attachments != null) {
		        	Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
		            moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), 
		            		milestoneDatalistItem, attachments.getNodeReferences());
		            
		            associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
		            
		            workflowUtil.lockNodes(attachments);
		        }
		        
		        return null;
			}
        };
        
        // The work runs with the system user's authority rather than that of the completing user.
        AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());
		
        // The raw outcome string goes to the transition activity after the system-user block, as
        // the current user.
        postTaskTransitionActivity(task, milestoneDatalistItem, outcome);

		if (logger.isTraceEnabled()) logger.trace("End");
	}	
}
