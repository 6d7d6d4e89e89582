package no.quanolia.alfresco.workflow.civilpunchlist;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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

/**
 * 
 * This listener is responsible for copying relevant task variables to the datalist
 * item.
 */
public abstract class AbstractPunchlistTaskListener extends AbstractTaskListener {
	private static final long serialVersionUID = 182420504858885318L;

	/**
	 * Copies the relevant task variables to the datalist item.
	 * 
	 * @param task Task
	 */
	@SuppressWarnings("unchecked")
	protected void copyPunchlistTaskVariablesToDatalistItem(DelegateTask task) {
		// The datalist item must be set on the execution; a missing variable fails with a
		// NullPointerException on getNodeRef.
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		/*
		 * Get the datalist item associated with the workflow.
		 */
		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();

		/*
		 * Copy the punchlist task variables to corresponding datalist item properties.
		 * 
		 * The attachments of the datalist item are handled separately below.
		 */
		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_CATEGORY, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_CATEGORY));		
		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION));
		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS));
		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_CIVIL_PUNCH_TYPE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_PUNCH_TYPE));
		
		/*
		 * Next, sync the attachments associated with the task and datalist item.
		 */
		
		/*
		 * Get list of attachments from datalist item.
		 */
		LyseWorkflowService lyseWorkflowService =  (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");		
		ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistPunchlistItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

		/*
		 * Get list of attachments assigned to this activiti task from the "datalist" list. This variable is used to 
		 * track new and removed attachments on the datalist item. 
		 */
		ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Only the item's attachments that the workflow's list lacks are synced back below, so an
		// attachment removed on the task is not added again.
		ArrayList<NodeRef> newDatalistAttachments = new ArrayList<NodeRef>(datalistAttachments);
		newDatalistAttachments.removeAll(workflowUtil.getNodeArrayList(task.getExecution(), LyseDatalistModel.ASSOC_ATTACHMENTS));

		/*
		 * Get task "bpm_attachments" attachment variable.
		 */
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		/*
		 * Logic to sync workflow task and datalist item attachments. Operations are:
		 * 
		 * 1) Add each attachment the datalist item got outside the workflow's list to the local task list
		 * 2) Remove from the datalist item any attachments that have been removed from the task list
		 * 3) Move new attachments to datalist item attachment folder, attach them to the datalist item 
		 * and lock them.
		 * 4) Reset the task local attachments list.
		 */
		syncWorkflowAttachmentList(wfDataListAttachments, newDatalistAttachments);
		// This runs after the sync, so the task list already holds every datalist attachment but
		// those removed on the task when removals are worked out.
		removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);

		// With no workflow attachment variable, the task lists are left as they are and nothing is
		// moved, associated or locked.
		if (wfAttachments != null) {
			// The item id is read as an Integer and turned into text for the folder name, so the
			// item must already carry a datalist item id, or toString fails on null.
			Integer itemId = (Integer) nodeService.getProperty(datalistPunchlistItem, DatalistIDService.PROP_DATALISTITEM_ID);
			// Attachments are moved before they are associated and locked, so the association
			// points at the nodes in their final folder.
			moveToAttachmentsFolder("Punch list", itemId.toString(), datalistPunchlistItem, wfAttachments.getNodeReferences());
			associateToDatalist(datalistPunchlistItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
			// Locking comes after the move and the association, since both of those change the
			// attachment nodes.
			workflowUtil.lockNodes(wfAttachments);			
			
			// The datalist item's attachments are read again after the association, so the task
			// variable holds old and new attachments together.
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistPunchlistItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
			String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, nodeList);

			name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
			// The workflow attachment variable is emptied so the same attachments are not moved
			// and associated again the next time this runs.
			task.setVariable(name, new ActivitiScriptNodeList());			
		}
	}

	/**
	 * This method iterates the datalist item attachment list and adds the attachments missing from the task attachment list.
	 * 
	 * @param wfAttachmentList reference to the task attachment list
	 * @param datalistAttachmentList datalist item attachment list
	 */
	public void syncWorkflowAttachmentList(List<NodeRef> wfAttachmentList, List<NodeRef> datalistAttachmentList) {
		/* Iterate datalist item attachments */
		for (NodeRef datalistAttachment : datalistAttachmentList) {
			/* If this attachment does not exist in the task list, add it */
			if (!wfAttachmentList.contains(datalistAttachment)) {
				// The task list is changed in place and keeps its order, with each missing entry
				// added at the end. Example: task [A], datalist [A, B] gives [A, B].
				wfAttachmentList.add(datalistAttachment);
			}
		}
	}
}
