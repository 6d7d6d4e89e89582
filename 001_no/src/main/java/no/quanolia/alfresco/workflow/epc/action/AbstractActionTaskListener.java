/*
 * Shared helpers for action-workflow task listeners that push task data onto the data list item
 * linked from the execution. One helper copies the due date, action and conclusion onto the item.
 * The other moves the workflow attachments using the item's ID, associates and locks them,
 * publishes the item's full attachment list as a task variable and empties the workflow attachment
 * list. Both read the item from the same execution variable, so that variable must be set before
 * either runs.
 */
package no.quanolia.alfresco.workflow.epc.action;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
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

public abstract class AbstractActionTaskListener extends AbstractTaskListener {

	private static final long serialVersionUID = 4857614470408001733L;

	private static final Logger logger = Logger.getLogger(AbstractActionTaskListener.class);

	protected void copyActionTaskVariablesToDatalistItem(final DelegateTask task) {
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		final ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		final NodeRef datalistItem = datalistItemScriptNode.getNodeRef();

		// The due date is written as is, so a null task value is stored on the item too.
		nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_DUE_DATE,
				(Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_DUE_DATE));

		String status = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_ACTION);
		// Action and conclusion are copied only when present, so a missing task value keeps
		// whatever the item already holds.
		if (status != null) {
			nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_ACTION, status);
		}

		final Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUE_CONCLUSION);
		if (conclusion != null) {
			nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_CONCLUSION, conclusion);
		}
	}

	protected void syncronizeAttachments(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered synchronizeAttachments");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();

		// This bean is looked up by name from the application context and is used below to read
		// the item's attachment associations.
		final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");

		if (logger.isTraceEnabled()) {
			logger.trace("Data list action item: " + datalistActionItem);
		}

		final ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		if (logger.isTraceEnabled()) {
			logger.trace("Attachments: " + wfAttachments);
		}

		// A null attachment list skips the whole synchronisation, so nothing is moved, associated,
		// locked or cleared.
		if (wfAttachments != null) {
			try {
				// The item must carry a data list item ID, because a null ID makes toString throw
				// before anything is moved. Example: ID 42 passes "42" together with "Actions" to
				// the move.
				final Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);
				if (logger.isTraceEnabled()) {
					logger.trace("Item ID: " + itemId);
				}
				moveToAttachmentsFolder("Actions", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences());
				associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
				// Locking comes after the move and the association, once the nodes are already in
				// place.
				workflowUtil.lockNodes(wfAttachments);

				// This reads back every attachment associated with the item, including ones added
				// by earlier tasks, not just this task's files.
				ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

				if (logger.isTraceEnabled()) {
					logger.trace("Data list attachments: " + nodeList);
				}

				String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Setting variable %s to %s", name, nodeList));
					if (nodeList != null) {
						for (int i = 0; i < nodeList.size(); i++) {
							final Object o = nodeList.get(i);
							logger.trace(String.format("%s = %s (class: %s)", i, o, o != null ? o.getClass() : null));
						}
					}
				}
				// The variable name is the converted form of the data list association QName, so
				// the task exposes the merged list under that association.
				task.setVariable(name, nodeList);

				// Clear the workflow attachments once they are moved to the data list item
				name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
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
