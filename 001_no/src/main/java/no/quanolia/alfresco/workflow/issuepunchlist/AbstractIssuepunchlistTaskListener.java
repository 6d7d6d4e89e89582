/*
 * Provides attachment handling shared by the issue punch list task listeners. It files the
 * attachments chosen in the workflow under the related data list item, associates and locks them,
 * and then exposes the item's full attachment list on the task. Subclasses call handleAttachments
 * from inside their own completion logic.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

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

public abstract class AbstractIssuepunchlistTaskListener extends AbstractTaskListener
{

	private static final long serialVersionUID = 2176818054788415354L;

	/**
	 * When the task carries no workflow attachment list, nothing is moved, associated, locked or
	 * reset.
	 */
	protected void handleAttachments(DelegateTask task)
	{
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistIssuepunchlistItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistIssuepunchlistItem = datalistIssuepunchlistItemScriptNode.getNodeRef();

		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		lyseWorkflowService.getAssociatedNodes(datalistIssuepunchlistItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		if(wfAttachments != null)
		{
			// The item's numeric ID, for example 42, becomes the name part "42" passed with the
			// fixed "Issue punch list" label, so the item must carry this property.
			Integer itemId = (Integer)nodeService.getProperty(datalistIssuepunchlistItem, DatalistIDService.PROP_DATALISTITEM_ID);
			moveToAttachmentsFolder("Issue punch list", itemId.toString(), datalistIssuepunchlistItem, wfAttachments.getNodeReferences());
			associateToDatalist(datalistIssuepunchlistItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

			workflowUtil.lockNodes(wfAttachments);

			// Data Lists attachments:
			ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistIssuepunchlistItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		    // Task variables are keyed by the name the QName converter maps to, not by the QName
		    // itself.
		    String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
			task.setVariable(name, nodeList); //Task

			// Workflow attachments:
			name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
			// An empty list replaces the workflow attachments, so only the data list association
			// set above still refers to them.
			task.setVariable(name, new ActivitiScriptNodeList()); //Task
		}
	}
	
}
