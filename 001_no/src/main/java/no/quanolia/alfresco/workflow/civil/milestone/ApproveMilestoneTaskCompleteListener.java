/*
 * Handles completion of the milestone approval task in the civil milestone workflow. It copies the
 * task variables to the execution and maps the outcome variable to an approved or not approved
 * milestone status. Then, as the system user, it writes that status onto the related milestone
 * datalist item, and copies the invoice fields only when the milestone is flagged invoiceable.
 * When not approved it unlocks the milestone documents, and any attachments are filed under the
 * item's ID, associated to it and locked. Finally it hands the item and the outcome value to
 * postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CivilMilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.CivilApproveMilestoneOutcome;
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

/**
 * Updates milestone datalist item properties based on approval result and unlocks the milestone documents when not approved.
 * 
 */
public class ApproveMilestoneTaskCompleteListener extends AbstractTaskListener {
	private static final Logger logger = Logger.getLogger(ApproveMilestoneTaskCompleteListener.class);
	private static final long serialVersionUID = -8223263117935839242L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		// The util instance fetched here serves the variable copy, the execution lookup and the
		// node service; the block below uses the inherited workflowUtil instead.
		final LyseWorkflowUtil wfUtil = LyseWorkflowUtilImpl.getInstance();
		
		if (logger.isTraceEnabled())
			logger.trace("Start");

		wfUtil.copyTaskVariablesToExecutionScope(task);

		String decision = (String) task.getVariable("lysewf_civilApproveMilestoneTaskOutcome");
		final CivilApproveMilestoneOutcome outcome = CivilApproveMilestoneOutcome.forValue(decision);
		// Only APPROVED yields the APPROVED status; every other outcome returned by forValue falls
		// to NOT_APPROVED.
		final CivilMilestoneStatus newStatus = outcome.equals(CivilApproveMilestoneOutcome.APPROVED) ? CivilMilestoneStatus.APPROVED : CivilMilestoneStatus.NOT_APPROVED;

		if (logger.isTraceEnabled())
			logger.trace(String.format("Decision: %s, status: %s", decision, newStatus));

		// The datalist item is looked up on the execution, not the task, and kept in final locals
		// so the anonymous RunAsWork below can capture it.
		final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) wfUtil.getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeService nodeService = wfUtil.getServiceRegistry().getNodeService();
		final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();

		// runAs runs the block as the system user, so the writes do not depend on the completing
		// user's permissions; the Void result is null.
		AuthenticationUtil.runAs(new RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				if (logger.isTraceEnabled())
					logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

				// Update milestone status
				nodeService.setProperty(milestoneDatalistItem, LyseModel.PROP_CIVIL_MILESTONE_STATUS, newStatus.getValue());
				
				// Update milestone invoiceable data
				Boolean invoiceable = (Boolean) workflowUtil.getTaskVar(task, LyseModel.PROP_CIVIL_MILESTONE_INVOICEABLE);
				// A null flag counts as false, so the invoice fields on the item stay as they
				// were; only an explicit true copies all four from the task.
				if (invoiceable != null && invoiceable) {
					if (logger.isTraceEnabled())
						logger.trace("Updating invoice properties");
					
					nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PO, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PO));
					nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
					nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
					nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_PERCENTAGE, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
				}

				// Unlock the milestone documents when not approved
				if (CivilMilestoneStatus.NOT_APPROVED.equals(newStatus)) {
					// A null list means no milestone documents were given, and then nothing is
					// unlocked.
					ActivitiScriptNodeList milestoneDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS);

					if (milestoneDocuments != null)
						workflowUtil.unlockNodes(milestoneDocuments);
				}

				// Move attachments to attachments folder
				ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
					// The item's datalist ID, as text, names the target under "Milestones and
					// invoicing"; e.g. ID 12 is passed as "12".
					Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), milestoneDatalistItem, attachments.getNodeReferences());
					associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Attachments are locked only after they have been moved and associated.
					workflowUtil.lockNodes(attachments);
				}

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// Runs after runAs returns, under the caller's identity, and receives the outcome's string
		// value rather than the mapped status.
		postTaskTransitionActivity(task, milestoneDatalistItem, outcome.getValue());

		if (logger.isTraceEnabled())
			logger.trace("End");
	}
}
