/*
 * Shared base for the EPB user-task listeners. It writes the EPB fields a user edited on a task
 * back onto the data-list item the workflow is linked to, then reconciles that item's attachments
 * with the attachments on the task. The item is found through the related-data-list-item execution
 * variable, so that variable must be set before a subclass calls in. Subclasses call
 * copyEpbTaskVariablesToDatalistItem inside their system-user block, after they set the review
 * status and add the comment.
 */
package no.quanolia.alfresco.workflow.epb;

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

public abstract class AbstractEpbTaskListener extends AbstractTaskListener {
	private static final long serialVersionUID = -6448328131989471835L;

	/**
	 * Copies eleven EPB properties from task variables to the item, one call each, then handles
	 * attachments. Whatever value getTaskVar returns is written, so the item mirrors the task as
	 * it stands.
	 */
	protected void copyEpbTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// The cast assumes the execution variable holds an ActivitiScriptNode; if the lookup
		// yields null, getNodeRef on the next line throws.
		ActivitiScriptNode datalistEpbItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistEpbItem = datalistEpbItemScriptNode.getNodeRef();
		
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_TYPE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_TYPE));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_DESCRIPTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_DESCRIPTION));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_INTERFACE_DRAW_NO, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_INTERFACE_DRAW_NO));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_NUMBER, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_NUMBER));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_READY_FOR_INSTALLATION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_READY_FOR_INSTALLATION));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_READY_FOR_EMBEDDING, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_READY_FOR_EMBEDDING));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_PLANNED_STORAGE_AREA, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_PLANNED_STORAGE_AREA));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_STORAGE_AREA, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_STORAGE_AREA));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_CASTING_SECTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_CASTING_SECTION));
		nodeService.setProperty(datalistEpbItem, LyseModel.PROP_EPB_AREA_SYSTEM, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_EPB_AREA_SYSTEM));
		
		// The workflow service is fetched by bean name from the context, so the name must match
		// the bean definition.
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		// Three attachment views: those already linked to the item, the data-list attachments
		// carried on the task, and the workflow attachment list on the task.
		ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistEpbItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task, LyseDatalistModel.ASSOC_ATTACHMENTS);
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		
		// Called before any new attachments are linked, so the item's list it receives was read
		// before this task's additions.
		removeDeletedAttachmentsFromDatalist(wfDataListAttachments,datalistAttachments);
		// With no workflow attachment list on the task, only the removal step above has run.
		if (wfAttachments != null) {
			// The item's data-list ID goes to the move as a string, with the fixed folder label;
			// if the property is unset, itemId is null and toString throws NullPointerException.
			Integer itemId = (Integer)nodeService.getProperty(datalistEpbItem, DatalistIDService.PROP_DATALISTITEM_ID);
			moveToAttachmentsFolder("Embedded parts and bolts", itemId.toString(), datalistEpbItem, wfAttachments.getNodeReferences());
			
			associateToDatalist(datalistEpbItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
			workflowUtil.lockNodes(wfAttachments);
			// Read again after linking so the task variable set below holds the item's combined
			// attachment list.
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistEpbItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
			// Task variables are keyed by the mapped workflow name, not by the QName itself.
			String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, nodeList);

			name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
			// Empties the workflow attachment list, so a later call finds an empty list instead of
			// the same files.
			task.setVariable(name, new ActivitiScriptNodeList());
		}
		
	}
}
