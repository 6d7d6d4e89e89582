/*
 * Shared base for action task listeners that write task results back onto the data list item held
 * in the execution's related-item variable. Both helpers locate that item the same way.
 * syncronizeAttachments moves the task's attachments into an Actions folder keyed by the item ID,
 * then links and locks them. It publishes the item's attachment list as a task variable and
 * empties the task's own attachment list. The subclasses in this package call both helpers from
 * inside a system-user block.
 */
package no.quanolia.alfresco.workflow.mcc.action;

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

public abstract class AbstractActionTaskListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -5968185821743209562L;
	private final static Logger logger = Logger.getLogger(AbstractActionTaskListener.class);

	/**
	 * Call this method to copy standard action task variables to the action task data list item at the end of the task
	 */
	protected void copyActionTaskVariablesToDatalistItem(final DelegateTask task)
	{
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = datalistItemScriptNode.getNodeRef();

		// Meeting notes and due date are written whatever the task holds, so a task with no value
		// sets the item property to null.
		nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_ACTION_MEETING_NOTES, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_ACTION_MEETING_NOTES));
		nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_DUE_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_DUE_DATE));

		// The conclusion is only copied when the task has a value for it
		final Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_MCC_ACTION_CONCLUSION);
		if (conclusion != null)
			nodeService.setProperty(datalistItem, LyseModel.PROP_MCC_ACTION_CONCLUSION, conclusion);
	}

	protected void syncronizeAttachments(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Entered synchronizeAttachments");
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final ActivitiScriptNode datalistActionItemScriptNode =
				(ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		// The service bean is looked up by name through the workflow utility on each call.
		final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");

		if (logger.isTraceEnabled())
			logger.trace("Data list action item: " + datalistActionItem);

		final ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (logger.isTraceEnabled())
			logger.trace("Attachments: " + wfAttachments);

		// With no task attachment list the method does nothing further; an empty list still goes
		// through every step below.
		if (wfAttachments != null)
			try
			{
				// The item ID names the target folder: an ID of 7 yields moveToAttachmentsFolder
				// with "Actions" and "7".
				final Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);

				if (logger.isTraceEnabled())
					logger.trace("Item ID: " + itemId);

				// The same node references are moved, then added to the item's attachments
				// association, then locked, in that order.
				moveToAttachmentsFolder("Actions", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences());
				associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

				workflowUtil.lockNodes(wfAttachments);

				// The list is read back from the item rather than built from the task's list, so
				// it reflects the association as stored on the item.
				ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem,
					LyseDatalistModel.ASSOC_ATTACHMENTS);

				if (logger.isTraceEnabled())
					logger.trace("Data list attachments: " + nodeList);

				String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);

				if (logger.isTraceEnabled())
				{
					logger.trace(String.format("Setting variable %s to %s", name, nodeList));
					if (nodeList != null)
					for (int i = 0; i < nodeList.size(); i++)
					{
						Object o = nodeList.get(i);
						logger.trace(String.format("%s = %s (class: %s)", i, o, o != null ? o.getClass() : null));
					}
				}

				// The variable name is the attachments QName mapped to its workflow variable form,
				// and the value is a plain list of node references.
				task.setVariable(name, nodeList);

				// Clear workflow attachments
				name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
				// Replacing the task's workflow attachments with an empty list means the nodes
				// just moved are no longer held in that variable.
				task.setVariable(name, new ActivitiScriptNodeList());
			}
			catch (InvalidNodeRefException e)
			{
				// Each caught exception is logged and rethrown unchanged, so the failure still
				// propagates out of this method and its caller's system-user block.
				logger.error("InvalidNodeRefException" + e);
				throw e;
			}
			catch (FileFolderServiceImpl.InvalidTypeException e)
			{
				logger.error("InvalidTypeException" + e);
				throw e;
			}
			catch (AssociationExistsException e)
			{
				logger.error("AssociationExistsException" + e);
				throw e;
			}
	}
}
