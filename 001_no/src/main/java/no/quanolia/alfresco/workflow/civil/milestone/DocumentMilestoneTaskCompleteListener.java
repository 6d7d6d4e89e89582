/*
 * Handles completion of the task that documents a civil milestone. It copies the task variables to
 * the execution and reads the related milestone datalist item. Then, as the system user, it sets
 * the item's status to FOR_APPROVAL and copies the forecast date from the task. Non-empty
 * milestone documents are locked, then filed and associated to the item, and any attachments are
 * filed, associated and then locked. The raw outcome variable and the item go to
 * postTaskTransitionActivity afterwards.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CivilMilestoneStatus;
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

/**
 * Sets the milestone datalist item up for approval, updates its forecast date and locks and files the milestone documents and attachments.
 */
public class DocumentMilestoneTaskCompleteListener extends AbstractTaskListener {
	private static final Logger logger = Logger.getLogger(DocumentMilestoneTaskCompleteListener.class);
	private static final long serialVersionUID = 5767569532842257003L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Start");

		// Runs before the datalist item is read or changed.
		workflowUtil.copyTaskVariablesToExecutionScope(task);

		final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The node service comes from getLyseWorkflowUtil while other calls use the inherited
		// workflowUtil field.
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		if (logger.isTraceEnabled())
			logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

		final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();
		
		// The outcome is read outside runAs and passed on unchanged; it does not choose the
		// status, which is FOR_APPROVAL whatever the outcome is.
		String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_DOCUMENT_MILESTONE_TASK_OUTCOME);

		AuthenticationUtil.runAs(new RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// Update milestone status
				nodeService.setProperty(milestoneDatalistItem, LyseModel.PROP_CIVIL_MILESTONE_STATUS, CivilMilestoneStatus.FOR_APPROVAL.getValue());

				// Update forecast date
				nodeService.setProperty(milestoneDatalistItem, LyseModel.PROP_CIVIL_MILESTONE_FORECAST_DATE,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MILESTONE_FORECAST_DATE));

				// Lock the milestone documents and move them to the attachments folder
				ActivitiScriptNodeList milestoneDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_CIVIL_MILESTONE_DOCUMENTS);
				
				if (logger.isTraceEnabled())
					logger.trace("Milestone documents: " + milestoneDocuments);
				
				// Both null and an empty list skip this block; here locking comes before the move
				// and association, the reverse of the attachment order below.
				if (milestoneDocuments != null && milestoneDocuments.size() > 0) {
					workflowUtil.lockNodes(milestoneDocuments);
					// String.valueOf turns the item's datalist ID into the target name; e.g. ID 12
					// becomes "12".
					moveToAttachmentsFolder("Milestones and invoicing", String.valueOf(nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID)), milestoneDatalistItem, milestoneDocuments.getNodeReferences());
					associateToDatalist(milestoneDatalistItem, milestoneDocuments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
				}
				
				ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
				
				// Move attachments to attachments folder
					Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), milestoneDatalistItem, attachments.getNodeReferences());
					associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachments);
				}


				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// Runs after runAs returns, under the caller's identity, with the task outcome as read
		// above.
		postTaskTransitionActivity(task, milestoneDatalistItem, outcome);

		if (logger.isTraceEnabled())
			logger.trace("End");

	}

}
