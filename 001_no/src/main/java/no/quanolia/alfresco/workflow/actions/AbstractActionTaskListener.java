/*
 * Moves a task's workflow attachments into the related data list item and links them to it, then
 * locks them. It then replaces the task's attachment variable with the item's own attachment list.
 * The listeners in this package call syncronizeAttachments from inside their system run-as block,
 * after they have written the item's properties. The data list item comes from the execution
 * variable for the related item. The attachments come from the task.
 */
package no.quanolia.alfresco.workflow.actions;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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

	protected void syncronizeAttachments(DelegateTask task)
	{
		if (logger.isTraceEnabled())
			logger.trace("Entered synchronizeAttachments");

		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
		// Looked up by bean name on every call, but used only inside the attachment branch below.
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");

		if (logger.isTraceEnabled())
			logger.trace("Data list action item: " + datalistActionItem);

		ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (logger.isTraceEnabled())
			logger.trace("Attachments: " + wfAttachments);

		// Synchronize attachments if any
		if (wfAttachments != null)
		{
			try
			{
				// Move them to the attachments folder of the data list item
				Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);
				if (logger.isTraceEnabled())
					logger.trace("Item ID: " + itemId);

				// The numeric ID is passed as text together with the fixed label "Actions". For
				// example, item ID 42 is passed as "42".
				moveToAttachmentsFolder("Actions", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences());

				// Hook up association
				associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

				// Locking comes after the move and the association, so those two steps act on
				// nodes that are not yet locked.
				workflowUtil.lockNodes(wfAttachments);

				// Read back from the item's attachment association rather than taken from the
				// workflow list. The task therefore gets whatever the item holds after the
				// association step.
				ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled())
					logger.trace("Data list attachments: " + nodeList);

				// Set the data list attachments on the task and clear the workflow attachments
				String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled())
				{
					logger.trace(String.format("Setting variable %s to %s", name, nodeList));

					if (nodeList != null)
					{
						for (int i = 0; i < nodeList.size(); i++)
						{
							Object o = nodeList.get(i);
							logger.trace(String.format("%s = %s (class: %s)", i, o, (o != null ? o.getClass() : null)));
						}
					}
				}
				
				// Published under the mapped name of the data list attachment association.
				task.setVariable(name, nodeList);

				name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
				// Reset to an empty list rather than null. A later sync of the same task therefore
				// enters the branch above with no node references.
				task.setVariable(name, new ActivitiScriptNodeList());
			}
			catch (InvalidNodeRefException e)
			{
				// Each handled exception is logged and rethrown unchanged, so the listener still
				// fails. Any other runtime exception passes through without being logged here.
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
}
