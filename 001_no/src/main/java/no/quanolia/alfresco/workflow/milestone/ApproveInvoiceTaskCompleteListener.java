/*
 * Handles completion of the invoice approval task by turning the chosen outcome into a milestone
 * status and writing it to the related milestone datalist item. The invoice purchase order,
 * amounts and percentage are written to the item as well. All repository writes run in one block
 * as the system user. A rejection also unlocks the invoice documents, and any attachments are
 * moved into the item's folder, associated with the item and locked. Task variables are copied to
 * execution scope first, and the transition activity is recorded last, outside the system-user
 * block.
 */
package no.quanolia.alfresco.workflow.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.MilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ApproveInvoiceOutcome;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ApproveInvoiceTaskCompleteListener extends AbstractTaskListener {

	private static final Logger logger = Logger.getLogger(ApproveInvoiceTaskCompleteListener.class);
	
	private static final long serialVersionUID = 8313181604637108517L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) logger.trace("Start");
		
		workflowUtil.copyTaskVariablesToExecutionScope(task);
		
		final String decision = (String) task.getVariable("lysewf_approveInvoiceTaskOutcome");
		final ApproveInvoiceOutcome outcome = ApproveInvoiceOutcome.forValue(decision);
		
		// Any outcome other than APPROVED counts as a rejection, so only the APPROVED constant
		// gives INVOICE_APPROVED and every other value gives INVOICE_REJECTED.
		final MilestoneStatus newStatus = outcome.equals(ApproveInvoiceOutcome.APPROVED) ? 
				MilestoneStatus.INVOICE_APPROVED : 
					MilestoneStatus.INVOICE_REJECTED;
		
		if (logger.isTraceEnabled()) logger.trace(String.format("Decision: %s, status: %s", decision, newStatus));
		
		// The datalist item is read from the execution, not the task. Its NodeRef is taken here,
		// before the block, because the anonymous class can capture only final locals.
		final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		
        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

        final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();

        RunAsWork<Void> action = new RunAsWork<Void>() {
            
            @Override
            public Void doWork() throws Exception {
	            if (logger.isTraceEnabled()) logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

	            // The status is written first. The four invoice fields follow, each copied from
	            // the task variable keyed by the same property QName as the item property it
	            // fills.
	            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_MILESTONE_STATUS, newStatus.getValue());
	            
	            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PO, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PO));
	            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
	            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
	            nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PERCENTAGE, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
	            
	            // Only a rejection unlocks the invoice documents. The variable may hold no list,
	            // hence the null check.
	            if (MilestoneStatus.INVOICE_REJECTED.equals(newStatus)) {
	                // unlock invoice documents
	                final ActivitiScriptNodeList invoiceDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_INVOICE_DOCUMENTS);
	                if (invoiceDocuments != null) {
	                    workflowUtil.unlockNodes(invoiceDocuments);
	                }
	            }

	            // move and share attachments
	            final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
	            // The target folder is named from the fixed section name and the item's numeric
	            // datalist ID, so an ID of 42 gives the sub-name "42". The nodes are moved, then
	            // associated with the item, and only then locked.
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
        
        // runAs executes the work with the system user's authority rather than that of the user
        // completing the task.
        AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());
				
		// The transition is recorded with the outcome's string value, after the system-user block
		// has returned, so it runs as the current user.
		postTaskTransitionActivity(task, milestoneDatalistItem, outcome.getValue());
		
		if (logger.isTraceEnabled()) logger.trace("End");
	}	
}
