/*
 * Shared helpers for the action-with-project task listeners, both working on the data list item
 * that the execution's related-data-list-item variable points to. One helper copies the task's
 * meeting notes, due date and conclusion onto that item. The other moves the task's attachments
 * into a per-item folder, associates and locks them, republishes the item's attachment list on the
 * task and empties the task's workflow attachments. Subclasses call both inside a system-user
 * block from their completion listeners, in differing order.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public abstract class AbstractActionTaskListener extends AbstractTaskListener {
	private static final long serialVersionUID = 8968256948023462808L;
	private static final Logger logger = Logger.getLogger(AbstractActionTaskListener.class);

	/**
	 * Meeting notes and due date are written even when the task value is null, which clears them
	 * on the item; the conclusion is written only when present, so an earlier conclusion survives
	 * a task that leaves it empty.
	 */
	protected void copyActionTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Requires the execution to hold the related data list item; a missing value makes this
		// dereference fail.
		NodeRef datalistItem = datalistItemScriptNode.getNodeRef();


		nodeService.setProperty(
				datalistItem,
				LyseModel.PROP_ACTION_WITH_PROJECT_MEETING_NOTES,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_ACTION_WITH_PROJECT_MEETING_NOTES)
			);
		nodeService.setProperty(
				datalistItem, 
				LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE, 
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE)
			);
		
		Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_ACTION_WITH_PROJECT_CONCLUSION);
		if (conclusion != null)
			nodeService.setProperty(datalistItem, LyseModel.PROP_ACTION_WITH_PROJECT_CONCLUSION, conclusion);
	}

	protected void syncronizeAttachments(DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Entered synchronizeAttachments");
		
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		// The workflow service is fetched by bean name from the Alfresco context and used below to
		// read the item's attachment associations.
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		if (logger.isTraceEnabled())
			logger.trace("Data list action item: " + datalistActionItem);

		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (logger.isTraceEnabled())
			logger.trace("Attachments: " + wfAttachments);
		
		// With no attachments list on the task, nothing is moved, associated, locked or
		// republished.
		if (wfAttachments != null) {
			try {
				// Move files into directory for workflow
				Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);
				
				if (logger.isTraceEnabled())
					logger.trace("Item ID: " + itemId);
				
				// Files go under an Actions folder named by the item's data-list ID; an item
				// without an ID makes toString throw, which the catch below logs, skipping every
				// later step.
				moveToAttachmentsFolder("Actions", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences());

				// Sync attachments to data list item
				associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
				
				// Lock attachments
				workflowUtil.lockNodes(wfAttachments);
				
				// Read back after the association step, so the list reflects the item's
				// attachments association as it now stands.
				ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled()) 
					logger.trace("Data list attachments: " + nodeList);
				
				String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(
						LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled())
					logger.trace(String.format("Setting variable %s to %s", name, nodeList));
				if (nodeList != null) {
					for (int i = 0; i < nodeList.size(); i++) {
						Object o = nodeList.get(i);
						logger.trace(String.format("%s = %s (class: %s)", i, o, o != null ? o.getClass() : null));
					}
				}
				task.setVariable(name, nodeList);
				
				// Set to empty to avoid duplication of attachments. They will be transfered once.
				name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
				task.setVariable(name, new ActivitiScriptNodeList());
				
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}
}
