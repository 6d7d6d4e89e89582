/*
 * Writes the outcome of the feedback workflow's user tasks onto the data list item that the
 * execution variable for the related data list item points to.
 * copyFeedbackTaskVariablesToDatalistItem copies four task variables onto that node as properties:
 * title, description, company reply and status. synchronizeAttachments moves the workflow's
 * attachment nodes under a folder keyed by the item's numeric ID, then associates and locks them.
 * It then publishes the item's attachment list as a task variable and resets the workflow
 * attachment variable to an empty list. The complete-listener subclasses call the copy first and
 * then the synchronization, inside a system run-as block.
 */
package no.quanolia.alfresco.workflow.unosysfeedback;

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

public abstract class AbstractFeedbackListTaskListener extends AbstractTaskListener {

    private static final long serialVersionUID = -6448328131989471835L;
    private static final Logger LOGGER = Logger.getLogger(AbstractFeedbackListTaskListener.class);

    /**
     * Reads the item node from the execution scope, not the task scope, then overwrites each
     * property with the task variable stored under the same QName, so the item ends up holding
     * exactly what the task form held.
     */
    protected void copyFeedbackTaskVariablesToDatalistItem(final DelegateTask task) {
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        ActivitiScriptNode datalistFeedbackItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistFeedbackItem = datalistFeedbackItemScriptNode.getNodeRef();

        // Title
        nodeService.setProperty(datalistFeedbackItem, LyseDatalistModel.PROP_USER_FEEDBACK_TITLE,
                (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_TITLE));

        // Description
        nodeService.setProperty(datalistFeedbackItem, LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION,
                (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION));

        // Company reply
        nodeService.setProperty(datalistFeedbackItem, LyseDatalistModel.PROP_USER_FEEDBACK_COMPANY_REPLY,
                (Serializable) getLyseWorkflowUtil()
                        .getTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_COMPANY_REPLY));

        // Item status
        nodeService.setProperty(datalistFeedbackItem, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS,
                (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS));

    }

    /**
     * The steps run in a fixed order: move the files, associate them to the item, lock them, then
     * read back the item's attachment associations, so the published variable reflects what the
     * item holds after the new files were added.
     */
    protected void synchronizeAttachments(final DelegateTask task) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered synchronizeAttachments");
        }

        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNode datalistFeedbackItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistFeedbacktem = datalistFeedbackItemScriptNode.getNodeRef();
        // Looked up from the application context by bean name and used only to read the item's
        // associated nodes further down.
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
                .getAlfrescoContextBean("lyse.workflowService");

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Data list item: " + datalistFeedbacktem);
        }
        ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task,
                LyseWorkflowModel.ASSOC_ATTACHMENTS);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Attachments: " + wfAttachments);
        }

        // With no attachment list on the task, nothing is moved, associated or locked, and neither
        // attachment variable is changed.
        if (wfAttachments != null) {
            try {
                // The data list item ID is passed on as a string together with the fixed "Feedback
                // Unosys" label; for example, item ID 42 is passed as "42".
                Integer itemId = (Integer) nodeService.getProperty(datalistFeedbacktem,
                        DatalistIDService.PROP_DATALISTITEM_ID);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Item ID: " + itemId);
                }
                moveToAttachmentsFolder("Feedback Unosys", itemId.toString(),
                        datalistFeedbacktem, wfAttachments.getNodeReferences());
                associateToDatalist(datalistFeedbacktem, wfAttachments.getNodeReferences(),
                        LyseDatalistModel.ASSOC_ATTACHMENTS);
                // The nodes are locked only after they have been moved and associated.
                workflowUtil.lockNodes(wfAttachments);

                ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(
                        datalistFeedbacktem, LyseDatalistModel.ASSOC_ATTACHMENTS);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Data list attachments: " + nodeList);
                }
                // Different name for the var-names in wf and datalist.
                String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(
                        LyseDatalistModel.ASSOC_ATTACHMENTS);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Setting variable %s to %s", name, nodeList));
                    if (nodeList != null) {
                        for (int i = 0; i < nodeList.size(); i++) {
                            Object o = nodeList.get(i);
                            LOGGER.trace(
                                    String.format("%s = %s (class: %s)", i, o, o != null ? o.getClass() : null));
                        }
                    }
                }
                // Stores the item's attachment nodes on the task under the variable name mapped
                // from the data list association QName.
                task.setVariable(name, nodeList);

                name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(
                        LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // The workflow attachment variable is replaced with an empty list, so a later call
                // finds no attachments left to move.
                task.setVariable(name, new ActivitiScriptNodeList());
            } catch (InvalidNodeRefException e) {
                // Each of the three handlers logs the exception and rethrows it unchanged, so the
                // failure still reaches the workflow engine.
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
