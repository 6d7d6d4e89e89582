/*
 * Writes the results of a civil action user task back to the related data list item and keeps
 * attachments in step between the task and that item. Subclasses call
 * copyActionTaskVariablesToDatalistItem to copy meeting notes, due date and conclusion, and
 * syncronizeAttachments to move new task attachments under the item's folder, associate them with
 * the item and lock them. Both methods find the item through the related data list item execution
 * variable, so that variable must be set before either runs. After a sync, the task's data list
 * attachments variable is refreshed from the item's associations, and the workflow attachments
 * variable is emptied.
 */
package no.quanolia.alfresco.workflow.civil.action;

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
 * Abstract class to support post processing of action.
 *
 */
public abstract class AbstractActionTaskListener extends AbstractTaskListener {

	private static final long serialVersionUID = 5478713047376172365L;

	private static final Logger logger = Logger
			.getLogger(AbstractActionTaskListener.class);

	protected void copyActionTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry()
				.getNodeService();

		ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Requires the related data list item variable to hold a script node; otherwise the cast
		// or the getNodeRef call throws.
		NodeRef datalistItem = datalistItemScriptNode.getNodeRef();

		nodeService
				.setProperty(
						datalistItem,
						LyseModel.PROP_HSE_ACTION_MEETING_NOTES,
						(Serializable) getLyseWorkflowUtil().getTaskVar(task,
								LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
		nodeService.setProperty(datalistItem, LyseModel.PROP_HSE_DUE_DATE,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task,
						LyseModel.PROP_HSE_DUE_DATE));

		Serializable conclusion = (Serializable) getLyseWorkflowUtil()
				.getTaskVar(task, LyseModel.PROP_CIVIL_ACTION_CONCLUSION);
		// Only a non-null conclusion is written, so a task without one keeps the item's existing
		// conclusion instead of clearing it.
		if (conclusion != null)
			nodeService.setProperty(datalistItem,
					LyseModel.PROP_CIVIL_ACTION_CONCLUSION, conclusion);
	}

	/**
	 * Copies the attachments associated with the data list item into the task
	 * variable.
	 *
	 * @param task
	 * @param datalistActionItem
	 */
	private void synchronizeWithDatalistItem(DelegateTask task, NodeRef datalistActionItem) {
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		// The list from getAssociatedNodes is set on the task unchanged, so a null result sets the
		// variable to null.
		ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(
				datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

		if (logger.isTraceEnabled())
			logger.trace("Data list attachments: " + nodeList);

		// The attachments QName is mapped to its Activiti variable name, so the task variable
		// lines up with the data list model association.
		String name = getLyseWorkflowUtil().getWorkflowQNameConverter()
				.mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);

		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Setting variable %s to %s", name,
					nodeList));
			if (nodeList != null) {
				// Each element is logged with its index and runtime class, to show which type the
				// list really holds.
				for (int i = 0; i < nodeList.size(); i++) {
					Object o = nodeList.get(i);
					logger.trace(String.format("%s = %s (class: %s)",
							Integer.valueOf(i), o,
							o != null ? o.getClass() : null));
				}
			}
		}

		task.setVariable(name, nodeList);
	}

	/**
	 * Adds selected attachments from task to form associated with the data list
	 * item.
	 *
	 * @param task
	 */
	protected void syncronizeAttachments(DelegateTask task) {
		if (logger.isTraceEnabled())
			logger.trace("Entered synchronizeAttachments");

		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry()
				.getNodeService();

		ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		
		if (logger.isTraceEnabled())
			logger.trace("Data list action item: " + datalistActionItem);

		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task,
				LyseWorkflowModel.ASSOC_ATTACHMENTS);

		if (logger.isTraceEnabled())
			logger.trace("Attachments: " + wfAttachments);

		if (wfAttachments != null) {

			try {

				// The item's numeric data list ID is converted to text and passed with "Actions"
				// to choose the target folder; an item with ID 42 passes "42".
				Integer id = (Integer) nodeService.getProperty(
						datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);

				if (logger.isTraceEnabled())
					logger.trace("Item ID: " + id);

				// First move attachment node to the item folder
				moveToAttachmentsFolder("Actions", id.toString(),
						datalistActionItem, wfAttachments.getNodeReferences());

				// next: set the associations attachment array
				associateToDatalist(datalistActionItem,
						wfAttachments.getNodeReferences(),
						LyseDatalistModel.ASSOC_ATTACHMENTS);
				
				// Locking comes after the move and the association, so nodes are locked only once
				// they sit under the item.
				workflowUtil.lockNodes(wfAttachments);
				
				// Runs before the variable is cleared below, so the data list attachments variable
				// already includes the nodes just associated.
				synchronizeWithDatalistItem(task, datalistActionItem);
				
				// Clear attachments property in task so the number of attachments does not
				// increase
				String name =  getLyseWorkflowUtil()
						.getWorkflowQNameConverter().mapQNameToName(
						LyseWorkflowModel.ASSOC_ATTACHMENTS);
				task.setVariable(name, new ActivitiScriptNodeList());
				
			} catch (InvalidNodeRefException e) {
				// Each of the three repository failures is logged and then rethrown unchanged, so
				// the failure still reaches the calling listener.
				logger.error("InvalidNodeRefException" + e);
				throw e;
			} catch (FileFolderServiceImpl.InvalidTypeException e) {
				logger.error("InvalidTypeException" + e);
				throw e;
			} catch (AssociationExistsException e) {
				logger.error("AssociationExistsException" + e);
				throw e;
			}
		} else {
			// A null task attachments variable means nothing is moved or locked; only the task's
			// data list attachments are refreshed from the item.
			synchronizeWithDatalistItem(task, datalistActionItem);
		}
	}

}
