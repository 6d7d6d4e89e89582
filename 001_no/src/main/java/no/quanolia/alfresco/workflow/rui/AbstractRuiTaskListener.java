/*
 * Base for the RUI task listeners that writes a task's form values and attachments back onto the
 * datalist item the workflow is tied to. copyRuiTaskVariablesToDatalistItem finds that item
 * through an execution variable and copies ten properties from task variables onto it. It then
 * reconciles attachments: it drops datalist attachments the task no longer lists and files the new
 * workflow attachments under the item. Finally it publishes the merged list back to the task. The
 * completion listeners in this package call it inside an AuthenticationUtil.runAsSystem block,
 * after setting the review status.
 */
package no.quanolia.alfresco.workflow.rui;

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

public abstract class AbstractRuiTaskListener extends AbstractTaskListener {

	private static final long serialVersionUID = -8458511473388052662L;

	/**
	 * The execution must already hold the related datalist item, because its node reference is
	 * dereferenced without a null check. Each property copy is independent, so a task variable
	 * that is unset is read as whatever getTaskVar returns for it and written as is.
	 */
	protected void copyRuiTaskVariablesToDatalistItem(DelegateTask task) {

		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistRuiItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
		    .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistRuiItem = datalistRuiItemScriptNode.getNodeRef();

		// Values are cast to Serializable because NodeService.setProperty only accepts
		// Serializable values.
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_TYPE,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_TYPE));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_AREA,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_AREA));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_HSE_DESCRIPTION,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DESCRIPTION));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_CONSEQUENCE,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_CONSEQUENCE));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_SEVERITY,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_SEVERITY));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_REASON,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_REASON));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_IMMEDIATE_ACTION,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_IMMEDIATE_ACTION));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_RUI_INCIDENT_DATE,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_RUI_INCIDENT_DATE));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_HSE_ACTION_MEETING_NOTES,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
		nodeService.setProperty(datalistRuiItem, LyseModel.PROP_HSE_DUE_DATE,
		    (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DUE_DATE));

		// Handle attachments
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
		    .getAlfrescoContextBean("lyse.workflowService");
		// This list is captured before anything is added, so it reflects only the attachments that
		// were already associated with the item.
		ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistRuiItem,
		    LyseDatalistModel.ASSOC_ATTACHMENTS);
		ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task,
		    LyseDatalistModel.ASSOC_ATTACHMENTS);
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// Removal runs before new attachments are associated, so the comparison sees only the old
		// associations and cannot drop nodes added in this call.
		removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);

		// With no workflow attachment list, nothing is moved, associated, locked or republished;
		// only the removals above take effect.
		if (wfAttachments != null) {

			// The item must carry a datalist ID, because a missing value would fail on toString
			// below. The ID and the "RUI" prefix decide the target folder, so attachments for item
			// 42 are filed under a folder keyed by "RUI" and "42".
			Integer itemId = (Integer) nodeService.getProperty(datalistRuiItem,
			    DatalistIDService.PROP_DATALISTITEM_ID);
			moveToAttachmentsFolder("RUI", itemId.toString(), datalistRuiItem,
			    wfAttachments.getNodeReferences());
			associateToDatalist(datalistRuiItem, wfAttachments.getNodeReferences(),
			    LyseDatalistModel.ASSOC_ATTACHMENTS);
			workflowUtil.lockNodes(wfAttachments);

			// Set the attachments parameter containing all the associated nodes of the datalist
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistRuiItem,
			    LyseDatalistModel.ASSOC_ATTACHMENTS);

			// The QName is mapped to its workflow variable name so that the task variable is
			// stored under the name the forms read.
			String name = getLyseWorkflowUtil().getWorkflowQNameConverter()
			    .mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, nodeList);

			// Empty the wfAttachment variable
			name = getLyseWorkflowUtil().getWorkflowQNameConverter()
			    .mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, new ActivitiScriptNodeList());
		}
	}
}
