/*
 * Handles completion of the invoice approval task in the civil milestone workflow. It copies the
 * task variables to the execution and maps the outcome variable to an approved or rejected invoice
 * status. Then, as the system user, it writes that status and the invoice fields from the task
 * onto the related milestone datalist item. On rejection it unlocks the invoice documents, and any
 * attachments are filed under the item's ID, associated to it and locked. Finally it hands the
 * item and the outcome value to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CivilMilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.CivilApproveInvoiceOutcome;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Updates milestone datalist item properties based on approval result and unlocks the invoice documents when rejected.
 * 
 */
public class ApproveInvoiceTaskCompleteListener extends AbstractTaskListener {
	private static final Logger logger = Logger.getLogger(ApproveInvoiceTaskCompleteListener.class);
	private static final long serialVersionUID = -3869760545063237003L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Start");

		// Runs before the outcome is read and before the datalist item is touched, so it still
		// happens if the node updates later throw.
		workflowUtil.copyTaskVariablesToExecutionScope(task);

		String decision = (String) task.getVariable("lysewf_civilApproveInvoiceTaskOutcome");
		final CivilApproveInvoiceOutcome outcome = CivilApproveInvoiceOutcome.forValue(decision);
		// Only APPROVED yields INVOICE_APPROVED; every other outcome returned by forValue falls to
		// INVOICE_REJECTED, so an unexpected value is treated as a rejection.
		final CivilMilestoneStatus newStatus = outcome.equals(CivilApproveInvoiceOutcome.APPROVED) ? CivilMilestoneStatus.INVOICE_APPROVED : CivilMilestoneStatus.INVOICE_REJECTED;

		if (logger.isTraceEnabled())
			logger.trace(String.format("Decision: %s, status: %s", decision, newStatus));

		// The datalist item is looked up on the execution, not the task; it and the node service
		// are final locals so the anonymous RunAsWork below can capture them.
		final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
		final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();

		// runAs runs the block with the system user's identity, so the writes are not limited by
		// the permissions of whoever completes the task; the Void result is null.
		AuthenticationUtil.runAs(new RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				if (logger.isTraceEnabled())
					logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

				// Update milestone status
				nodeService.setProperty(milestoneDatalistItem, LyseModel.PROP_CIVIL_MILESTONE_STATUS, newStatus.getValue());

				// Each invoice field is copied as the task variable holds it, so a null variable
				// is written to the item as null too.
				nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PO,
						(Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PO));
				nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK,
						(Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
				nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR,
						(Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
				nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PERCENTAGE,
						(Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PERCENTAGE));

				// Unlock the invoice documents when rejected
				if (CivilMilestoneStatus.INVOICE_REJECTED.equals(newStatus)) {
					// A null list means no invoice documents were given, and then nothing is
					// unlocked.
					ActivitiScriptNodeList invoiceDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_INVOICE_DOCUMENTS);

					if (invoiceDocuments != null)
						workflowUtil.unlockNodes(invoiceDocuments);
				}

				// Move attachments to attachments folder
				ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
					// The item's datalist ID, as text, names the target under "Milestones and
					// invoicing"; e.g. ID 7 is passed as "7".
					Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), milestoneDatalistItem, attachments.getNodeReferences());
					associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking comes last, after the attachments have been moved and associated to
					// the item.
					workflowUtil.lockNodes(attachments);
				}

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// Runs after runAs returns, so under the caller's own identity, and gets the outcome's
		// string value rather than the mapped status.
		postTaskTransitionActivity(task, milestoneDatalistItem, outcome.getValue());

		if (logger.isTraceEnabled())
			logger.trace("End");
	}
}
