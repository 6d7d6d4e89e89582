/*
 * Handles completion of the milestone approval task by mapping the decision to APPROVED or
 * NOT_APPROVED and writing that status onto the related milestone datalist item. Invoice fields
 * are copied to the item only when the task marks the milestone as invoiceable. A rejection
 * unlocks the milestone documents. Any attachments are moved into the item's folder, associated
 * with it and locked. Repository writes run as the system user, and the transition activity is
 * recorded afterwards as the current user.
 */
package no.quanolia.alfresco.workflow.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.MilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ApproveMilestoneOutcome;
import no.quanolia.alfresco.workflow.AbstractTaskListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ApproveMilestoneTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = -2949387983420943893L;

	private static final Logger logger = Logger.getLogger(ApproveMilestoneTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		// The outer steps go through the instance from LyseWorkflowUtilImpl.getInstance. The
		// run-as block uses the inherited workflowUtil field.
		LyseWorkflowUtil lyseUtil = LyseWorkflowUtilImpl.getInstance();		
		
		if (logger.isTraceEnabled()) logger.trace("Start");
		
		lyseUtil.copyTaskVariablesToExecutionScope(task);
		
		final String decision = (String) task.getVariable("lysewf_approveMilestoneTaskOutcome");
		final ApproveMilestoneOutcome outcome = ApproveMilestoneOutcome.forValue(decision);
		
		// Every outcome except APPROVED maps to NOT_APPROVED, so the status has only these two
		// values.
		final MilestoneStatus newStatus = outcome.equals(ApproveMilestoneOutcome.APPROVED) ? 
			MilestoneStatus.APPROVED : MilestoneStatus.NOT_APPROVED;

		if (logger.isTraceEnabled()) logger.trace(String.format("Decision: %s, status: %s", decision, newStatus));
		
		final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) lyseUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		
        final NodeService nodeService = lyseUtil.getServiceRegistry().getNodeService();

        // The NodeRef is extracted before the block and held in a final local so the anonymous
        // RunAsWork can capture it.
        final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();    
        
        RunAsWork<Void> action = new RunAsWork<Void>() {
            
            @Override
            public Void doWork() throws Exception {
	            if (logger.isTraceEnabled()) logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

	            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_MILESTONE_STATUS, newStatus.getValue());

	            
	            // The flag comes from the task, not the item. Both null and false skip the invoice
	            // update, so only an explicit true writes the four invoice fields.
	            Boolean invoiceable = (Boolean) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_MILESTONE_INVOICEABLE);
	            if (invoiceable != null && invoiceable) {
	            	if (logger.isTraceEnabled()) logger.trace("Updating invoice properties");
	            	
		            // Each invoice field is copied from the task variable keyed by the same
		            // property QName it is written to.
		            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PO, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PO));
		            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
		            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
		            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PERCENTAGE, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
	            }
	            
	            // Only a NOT_APPROVED result unlocks the milestone documents. The list variable
	            // may be absent, hence the null check.
	            if (MilestoneStatus.NOT_APPROVED.equals(newStatus)) {
	                // unlock milestone documents
	                final ActivitiScriptNodeList milestoneDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_MILESTONE_DOCUMENTS);
	                if (milestoneDocuments != null) {
	                    workflowUtil.unlockNodes(milestoneDocuments);
	                }
	            }
	            
	            // move and share attachments
	            final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
	            // The attachments go into a folder built from the fixed section name and the
	            // item's datalist ID, so ID 7 gives the sub-name "7". They are then associated
	            // with the item and locked last, after the move and the association.
	            if (attachments != null) {
	            	final Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
	                moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), 
	                		milestoneDatalistItem, attachments.getNodeReferences());

	                associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
	                
	                workflowUtil.lockNodes(attachments);
	            }
	            
	            return null;
            }
        };
        
        // The work runs with the system user's authority instead of the user completing the task.
        AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());
		
		// This call comes after runAs returns, so it runs as the current user and receives the
		// outcome's string value.
		postTaskTransitionActivity(task, milestoneDatalistItem, outcome.getValue());
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}	
}
