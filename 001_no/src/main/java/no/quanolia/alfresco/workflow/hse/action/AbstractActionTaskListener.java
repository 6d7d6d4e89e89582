/*
 * Shared helpers for the HSE action task listeners, both finding the data list item through the
 * related-data-list-item execution variable. One copies meeting notes, due date and, when present,
 * the conclusion from the task to that item. The other passes the workflow attachments, with
 * "Actions" and the item ID, to moveToAttachmentsFolder, associates and locks them, then publishes
 * the item's attachment list as a task variable and empties the workflow attachment list. The
 * complete listeners in this package call both inside a system-user block, in differing order.
 */
package no.quanolia.alfresco.workflow.hse.action;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.model.filefolder.FileFolderServiceImpl;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.AssociationExistsException;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Abstract class to be used by other hse action listeners
 * 
 *
 */
public abstract class AbstractActionTaskListener extends AbstractTaskListener {
	private static final long serialVersionUID = -5968185821743209562L;
	private static final Logger logger = Logger.getLogger(AbstractActionTaskListener.class); 
	
	/**
	 * Each value is read from the task, not the execution, and written to the data list item.
	 */
	protected void copyActionTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistItem = datalistItemScriptNode.getNodeRef();
		
		// Notes and due date are written even when the task value is null, so a null task value
		// replaces what the item held.
		nodeService.setProperty(datalistItem, LyseModel.PROP_HSE_ACTION_MEETING_NOTES, (Serializable)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
		nodeService.setProperty(datalistItem, LyseModel.PROP_HSE_DUE_DATE, (Serializable)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DUE_DATE));
		
		//Set the action conclusion only if the task has one
		Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_ACTION_CONCLUSION);
		// Skipping a null conclusion keeps any conclusion the item already has.
		if (conclusion != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_HSE_ACTION_CONCLUSION, conclusion);
		}
	}
	
	/**
	 * With no workflow attachment list on the task nothing changes; otherwise the attachments are
	 * moved, associated and locked before the task variables are rewritten.
	 */
	protected void syncronizeAttachments(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered synchronizeAttachments");
		}
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		
		if (logger.isTraceEnabled()) {
			logger.trace("Data list action item: " + datalistActionItem);
		}
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);	
		if (logger.isTraceEnabled()) {
			logger.trace("Attachments: " + wfAttachments);
		}
		if (wfAttachments!= null) {
			try {
				// An item without an ID property gives null here, and itemId.toString() then
				// throws a NullPointerException, which none of the catch clauses below handle.
				Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);
				if (logger.isTraceEnabled()) {
					logger.trace("Item ID: " + itemId);
				}
				
				// Moving, associating and locking all act on the same workflow attachment nodes,
				// in this order.
				moveToAttachmentsFolder("Actions", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences());
				associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
				workflowUtil.lockNodes(wfAttachments);
				
	            //Retrieve all attachments currently associated with the data list item
				ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled()) {
					logger.trace("Data list attachments: " + nodeList);
				}
				// The QName is mapped to a workflow variable name because task.setVariable takes a
				// plain string name.
				String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Setting variable %s to %s", name, nodeList));
					// At trace level each entry is logged with its index and runtime class, as "0
					// = node (class: ...)".
					if (nodeList != null) {
					    for (int i = 0; i < nodeList.size(); i++) {
					        Object o = nodeList.get(i);
					        logger.trace(String.format("%s = %s (class: %s)", i, o, (o != null) ? o.getClass() : null));
					    }
					}
				}
				task.setVariable(name, nodeList);

				//Reset ActivitiScriptNode on wf:attachments
				name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
				// Emptying the workflow attachments means a later call sees an empty list instead
				// of the nodes already moved.
				task.setVariable(name, new ActivitiScriptNodeList());
			} catch (InvalidNodeRefException e) {
				logger.error("InvalidNodeRefException" + e);
				throw e;
			} catch (FileFolderServiceImpl.InvalidTypeException e) {
				logger.error("InvalidTypeException" + e);
				throw e;
			} catch (AssociationExistsException e) {
				logger.error("AssociationExistsException" + e);
				throw e;
			}
		}
	}
}
