package no.quanolia.alfresco.workflow.punchlist;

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
 * Shared base for punch list task listeners that write task variables and attachments back to the
 * related datalist item.
 */
public abstract class AbstractPunchlistTaskListener extends AbstractTaskListener {

	private static final long serialVersionUID = -6448328131989471835L;

	/**
	 * Expects to run inside a system context, as the complete listeners call it from runAsSystem,
	 * since it writes properties and moves and locks attachments.
	 */
	protected void copyPunchlistTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistPunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistPunchlistItem = datalistPunchlistItemScriptNode.getNodeRef();

		// Each property is copied as is, so a task variable that is null clears the matching
		// property on the item.
		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_CATEGORY,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_PUNCH_CATEGORY));

		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_DESCRIPTION,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_PUNCH_DESCRIPTION));

		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_MC_PACKAGE,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_PUNCH_MC_PACKAGE));

		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_REVIEW_STATUS,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_PUNCH_REVIEW_STATUS));

		nodeService.setProperty(datalistPunchlistItem, LyseModel.PROP_PUNCH_TYPE,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_PUNCH_TYPE));

		// The workflow service is looked up by bean name on each call.
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
				.getAlfrescoContextBean("lyse.workflowService");

		ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistPunchlistItem,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task,
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Only the item's attachments that the workflow's list lacks are synced back below, so an
		// attachment removed on the task is not added again.
		ArrayList<NodeRef> newDatalistAttachments = new ArrayList<NodeRef>(datalistAttachments);
		newDatalistAttachments.removeAll(workflowUtil.getNodeArrayList(task.getExecution(),
				LyseDatalistModel.ASSOC_ATTACHMENTS));

		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// Synch workflow data list attachment reference with actual data list
		// attachments. Sometimes the two lists are out of synch, due to rich
		// list implementation and the way it gets attachments.
		syncWorkflowAttachmentList(wfDataListAttachments, newDatalistAttachments);
		// Remove any deleted attachments from the data list
		removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);

		// The moving, associating and locking only happen when the task carries a workflow
		// attachments list; without it only the two-list sync above runs.
		if (wfAttachments != null) {
			// The item must have a datalist item id, since the null check is missing and the id
			// names the attachments folder.
			Integer itemId = (Integer) nodeService.getProperty(datalistPunchlistItem,
					DatalistIDService.PROP_DATALISTITEM_ID);

			moveToAttachmentsFolder("Punch list", itemId.toString(), datalistPunchlistItem,
					wfAttachments.getNodeReferences());
			associateToDatalist(datalistPunchlistItem, wfAttachments.getNodeReferences(),
					LyseDatalistModel.ASSOC_ATTACHMENTS);
			// New attachments are locked only after they are moved and associated with the item.
			workflowUtil.lockNodes(wfAttachments);

			// Fetch actual attachments for the associated list item
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistPunchlistItem,
					LyseDatalistModel.ASSOC_ATTACHMENTS);
			// Reads the association again so the task variable holds what is actually attached
			// now, including the files just added.
			String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(
					LyseDatalistModel.ASSOC_ATTACHMENTS);
			// Update workflow data list attachment reference. This way we have
			// synced workflow data list attachment reference with actual data
			// list attachments.
			task.setVariable(name, nodeList);

			// Clears the workflow attachments list so the same files are not moved and associated
			// again on a later task.
			name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(
					LyseWorkflowModel.ASSOC_ATTACHMENTS);
			// Clear activiti workflow related attachments list
			task.setVariable(name, new ActivitiScriptNodeList());
		}
	}

	/*
	 * Adds every associated datalist attachment that is missing from the
	 * workflow data list attachment reference. The two lists sometimes go out
	 * of synch due to rich list and the way it handles attachments.
	 * 
	 * @param wfAttachmentList
	 * 
	 * @param datalistAttachmentList
	 */
	public void syncWorkflowAttachmentList(List<NodeRef> wfAttachmentList, List<NodeRef> datalistAttachmentList) {
		// Both lists are changed in place on the workflow side; with an empty datalist list
		// nothing is added. Example: workflow [a], datalist [a, b] gives workflow [a, b].
		for (NodeRef datalistAttachment : datalistAttachmentList) {
			if (!wfAttachmentList.contains(datalistAttachment)) {
				wfAttachmentList.add(datalistAttachment);
			}
		}
	}
}
