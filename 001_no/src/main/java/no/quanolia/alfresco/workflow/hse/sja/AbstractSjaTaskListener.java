/*
 * Shared base for SJA task listeners, giving subclasses two steps to call while a task is handled.
 * Both steps find the SJA data-list item through the execution's related-item variable. One copies
 * heading, description, due date, executed date and the executed-by person from task variables
 * onto that item. The other moves the workflow's attachments into an SJA folder for the item,
 * links and locks them. It then rewrites the task variables so the item's attachment list replaces
 * the workflow's pending list.
 */
package no.quanolia.alfresco.workflow.hse.sja;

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
import org.alfresco.repo.model.filefolder.FileFolderServiceImpl;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.AssociationExistsException;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public abstract class AbstractSjaTaskListener extends AbstractTaskListener {
	private static final long serialVersionUID = -1132778456712645388L;

	private static final Logger LOGGER = Logger.getLogger(AbstractSjaTaskListener.class);

	/**
	 * Writes each task value straight onto the item with no checks, so an unset task variable is
	 * passed on as a null property value.
	 */
	protected void copySjaTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistSJAItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistSJAItem = datalistSJAItemScriptNode.getNodeRef();

		nodeService.setProperty(datalistSJAItem, LyseModel.PROP_HSE_HEADING,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_HEADING));
		nodeService.setProperty(datalistSJAItem, LyseModel.PROP_HSE_DESCRIPTION,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DESCRIPTION));
		nodeService.setProperty(datalistSJAItem, LyseModel.PROP_HSE_DUE_DATE,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_DUE_DATE));
		nodeService.setProperty(datalistSJAItem, LyseModel.PROP_HSE_SJA_EXECUTED_DATE,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_HSE_SJA_EXECUTED_DATE));
		// The executed-by value may arrive as a single node or as a node list. A list keeps only
		// its first element, and an empty list becomes null. For example, a list of two people
		// stores only the first.
		Object executedByValue = getLyseWorkflowUtil().getTaskVar(task, LyseModel.ASSOC_SJA_EXECUTED_BY);
		if (executedByValue instanceof ActivitiScriptNodeList) {
			ActivitiScriptNodeList executedByList = (ActivitiScriptNodeList) executedByValue;
			executedByValue = executedByList.isEmpty() ? null : executedByList.get(0);
		}
		ActivitiScriptNode executedByItemScriptNode = (ActivitiScriptNode) executedByValue;
		// With no executed-by person, the item's existing executed-by association is left as it
		// was.
		if (executedByItemScriptNode != null) {
			List<NodeRef> executedBy = new ArrayList<NodeRef>();
			executedBy.add(executedByItemScriptNode.getNodeRef());
			// setAssociations replaces all current targets of the association with this
			// one-element list.
			nodeService.setAssociations(datalistSJAItemScriptNode.getNodeRef(), LyseModel.ASSOC_SJA_EXECUTED_BY, executedBy);
		}

		// The executed-by task variable is removed on every call, whether or not a person was
		// found.
		task.removeVariable(getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseModel.ASSOC_SJA_EXECUTED_BY));
	}

	/**
	 * copy the attachments which has been created or associated during the activity to the data list item
	 */
	protected void synchronizeAttachments(DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered synchronizeAttachments");
		}
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		// get related data list item
		ActivitiScriptNode datalistSjaItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistSjaItem = datalistSjaItemScriptNode.getNodeRef();

		// load bean
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Data list item: " + datalistSjaItem);
		}

		// copy any new or existing attachments from the workflow
		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Attachments: " + wfAttachments);
		}

		// With no attachment list on the task, nothing is moved or linked and both attachment
		// variables keep their values.
		if (wfAttachments != null) {
			try {
				Integer itemId = (Integer) nodeService.getProperty(datalistSjaItem, DatalistIDService.PROP_DATALISTITEM_ID);

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Item ID: " + itemId);
				}

				// The folder is chosen from the fixed category "SJA" and the item's numeric ID as
				// text, so item 42 gives "42". Moving happens before linking so the association
				// points at the nodes in their new place.
				moveToAttachmentsFolder("SJA", itemId.toString(), datalistSjaItem, wfAttachments.getNodeReferences());

				associateToDatalist(datalistSjaItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

				// lock attachments
				workflowUtil.lockNodes(wfAttachments);

				// retrieve associated nodes from data list item (not from "wfAttachments", since they might have
				// been moved)
				ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistSjaItem,
						LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Data list attachments: " + nodeList);
				}
				// The re-read list is stored under the task-variable name mapped from the
				// data-list attachments QName.
				String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Setting variable %s to %s", name, nodeList));
					if (nodeList != null) {
						for (int i = 0; i < nodeList.size(); i++) {
							Object o = nodeList.get(i);
							LOGGER.trace(String.format("%s = %s (class: %s)", i, o, (o != null ? o.getClass() : null)));
						}
					}
				}
				task.setVariable(name, nodeList);

				// clean variable
				name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
				// The workflow's pending list is emptied so a later call does not move, link and
				// lock the same nodes again.
				task.setVariable(name, new ActivitiScriptNodeList());
			} catch (InvalidNodeRefException e) {
				// Each of the three handled failures is logged and rethrown unchanged, so the
				// caller still sees it.
				LOGGER.error("InvalidNodeRefException" + e);
				throw e;
			} catch (FileFolderServiceImpl.InvalidTypeException e) {
				LOGGER.error("InvalidTypeException" + e);
				throw e;
			} catch (AssociationExistsException e) {
				LOGGER.error("AssociationExistsException" + e);
				throw e;
			}
		}

	}
}
