/*
 * Moves a completed task's workflow attachments onto the related datalist item, as a step shared
 * by this workflow's task listeners. copyIasTaskVariablesToDatalistItem reads the datalist item
 * from an execution variable. It hands the task's attachment nodes to moveToAttachmentsFolder and
 * associateToDatalist, then locks them. Last, it rewrites two task variables: the item's full
 * attachment list and an emptied workflow attachment list. The task-complete listeners in this
 * package call it inside a block run as the system user.
 */
package no.quanolia.alfresco.workflow.ias;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public abstract class AbstractIasTaskListener extends AbstractTaskListener {
	private static final long serialVersionUID = -6448328131989471835L;
	
	protected void copyIasTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		// Precondition: the execution must carry the related datalist item as an
		// ActivitiScriptNode, or the cast or getNodeRef call fails.
		ActivitiScriptNode datalistIasItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM); 
		NodeRef datalistIasItem = datalistIasItemScriptNode.getNodeRef();
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		
		//copy workflow attachments to attachments folder
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// When the task has no attachment list, nothing is moved and both attachment task
		// variables keep their values.
		if (wfAttachments != null) {
			// The item's numeric ID is turned into text and passed with a fixed label to
			// moveToAttachmentsFolder, so the ID property must be set.
			Integer itemId = (Integer)nodeService.getProperty(datalistIasItem, DatalistIDService.PROP_DATALISTITEM_ID);
			moveToAttachmentsFolder("Interface Access schedule", itemId.toString(), datalistIasItem, wfAttachments.getNodeReferences());
			associateToDatalist(datalistIasItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
			workflowUtil.lockNodes(wfAttachments);
			
			//associate attachments in datalist to the workflow
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistIasItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
			// The datalist association QName is mapped to its workflow variable name, and the task
			// gets every node the item links through that association, read after the new ones
			// were linked.
			String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, nodeList);
			
			//clear wf attachments
			name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
			// The workflow attachment variable becomes an empty list, not null, while the datalist
			// variable set above still lists the moved nodes.
			task.setVariable(name, new ActivitiScriptNodeList());
		}
	}

}
