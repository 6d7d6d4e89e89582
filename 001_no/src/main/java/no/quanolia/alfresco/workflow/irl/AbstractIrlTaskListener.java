/*
 * Copies the IRL fields a user edited on a workflow task back onto the related data list item, and
 * moves the task's attachments onto that item. The three complete listeners here call
 * copyIrlTaskVariablesToDatalistItem inside their runAsSystem block, after they have set the
 * review status. The item is found through the execution variable for the related data list item.
 * Six IRL properties go from task variables onto the item, and the due date is also written as the
 * workflow due date. Last, the new attachments move to the item and the task's attachment
 * variables are reset.
 */
package no.quanolia.alfresco.workflow.irl;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public abstract class AbstractIrlTaskListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -6448328131989471835L;
		
	/**
	 * Each IRL property on the item gets whatever getTaskVar returns for the same name on the
	 * task, so the task's values overwrite the item's.
	 */
	protected void copyIrlTaskVariablesToDatalistItem(DelegateTask task)
	{
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistIrlItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistIrlItem = datalistIrlItemScriptNode.getNodeRef();
		
		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES, (Serializable) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
		
		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED, (Serializable) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
		
		// Kept in a local because the same value goes onto the item and, below, into the workflow
		// due date on the execution.
		Serializable dueDate = (Serializable) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_IRL_DUE_DATE);
		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_DUE_DATE, dueDate);
		
		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_INCLUDED_IN_MEETING, (Serializable) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
		
		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION, (Serializable) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
		
		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_AREA_SYSTEM, (Serializable) getLyseWorkflowUtil().getTaskVar(task,
				LyseModel.PROP_IRL_AREA_SYSTEM));
		
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
		
		// Get node references (attachments). There are two sets - one that is found on the workflow, not yet associated to the data list item
		// And one that is found in the data list item.
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		// Both lists are read before any new attachment is associated, so
		// removeDeletedAttachmentsFromDatalist compares the task's list with the item's
		// attachments as they stood before this call.
		ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistIrlItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task, LyseDatalistModel.ASSOC_ATTACHMENTS);	
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		
		// Runs even when the task has no new attachments.
		removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);
		
		// Associate the newly added documents to datalist and move them.
		if(wfAttachments != null)
		{		
			// The item's data list ID, as text, goes with the fixed list name to
			// moveToAttachmentsFolder. The move and the association both use the same node
			// references from the task.
			Integer itemId = (Integer)nodeService.getProperty(datalistIrlItem, DatalistIDService.PROP_DATALISTITEM_ID);
			
			moveToAttachmentsFolder("Interface Requirement list", itemId.toString(), datalistIrlItem, wfAttachments.getNodeReferences());
			associateToDatalist(datalistIrlItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
			workflowUtil.lockNodes(wfAttachments);
			
			// Update the workflow node lists with the latest ones
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistIrlItem, LyseDatalistModel.ASSOC_ATTACHMENTS);	
		
			// The item's associations are read again after associating, so the datalist
			// attachments task variable holds the full current set, including what was just added.
			// The workflow attachments variable is then set to an empty list so the next
			// completion does not treat the same documents as new again.
			String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, nodeList);
			
			
			name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, new ActivitiScriptNodeList());
		}
	}
}
