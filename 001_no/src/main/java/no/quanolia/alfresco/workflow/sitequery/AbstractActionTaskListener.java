/*
 * Shared base for site-query task listeners that write task data back to the workflow's related
 * data list item, read from the execution in both methods. copyActionTaskVariablesToDatalistItem
 * copies meeting notes, due date and conclusion from task variables onto the item.
 * syncronizeAttachments moves new workflow attachments to the item's attachments folder,
 * associates and locks them, and then republishes the item's full attachment list on the task. The
 * complete listeners shown call both methods inside a system-user run-as block.
 */
package no.quanolia.alfresco.workflow.sitequery;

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

public abstract class AbstractActionTaskListener extends AbstractTaskListener {
    private static final long serialVersionUID = -5968185821743209562L;
    private final static Logger logger = Logger.getLogger(AbstractActionTaskListener.class);

    /**
     * Meeting notes and due date are copied even when the task value is null, overwriting the
     * item's property; conclusion is written only when non-null, so an existing conclusion
     * survives a task that has none.
     */
    protected void copyActionTaskVariablesToDatalistItem(DelegateTask task) {
        NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        // Get data list item associated to this site query
        ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistItem = datalistItemScriptNode.getNodeRef();

        // Set meeting notes and due date
        nodeService.setProperty(datalistItem, LyseModel.PROP_SITE_QUERY_MEETING_NOTES, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SITE_QUERY_MEETING_NOTES));
        nodeService.setProperty(datalistItem, LyseModel.PROP_SITE_QUERY_DUE_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SITE_QUERY_DUE_DATE));

        // Update conclusion (in case it has been edited)
        final Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SITE_QUERY_CONCLUSION);
        if (conclusion != null) {
            nodeService.setProperty(datalistItem, LyseModel.PROP_SITE_QUERY_CONCLUSION, conclusion);
        }
    }

    /**
     * Attachments that have been added during a Workflow will be moved to the
     * attachments folder and associated to the data list item.
     */
    protected void syncronizeAttachments(DelegateTask task) {

        if (logger.isTraceEnabled()) {
            logger.trace("Entered synchronizeAttachments");
        }

        NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();

        // Fetched from the application context on every call instead of being held in a field.
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) this.workflowUtil.getAlfrescoContextBean("lyse.workflowService");

        if (logger.isTraceEnabled()) {
            logger.trace("Data list action item: " + datalistActionItem);
        }

        // Get initiators attachments from Workflow
        ActivitiScriptNodeList wfAttachments = this.workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        if (logger.isTraceEnabled()) {
            logger.trace("Attachments: " + wfAttachments);
        }

        // Only a null attachments variable skips the work; an empty list still runs the move,
        // association, lock and republish steps.
        if (wfAttachments != null) {
            try {
                // The item must carry a data list item ID, since toString is called on it; the ID
                // text goes to moveToAttachmentsFolder together with the fixed label "Site Query".
                Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);

                if (logger.isTraceEnabled()) {
                    logger.trace("Item ID: " + itemId);
                }

                // Move files to site file plan area
                this.moveToAttachmentsFolder("Site Query", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences());

                // Make association in data item
                this.associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

                this.workflowUtil.lockNodes(wfAttachments);

                // Now associate attachments to workflow so that they can be
                // used in site query
                ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

                if (logger.isTraceEnabled()) {
                    logger.trace("Data list attachments: " + nodeList);
                }

                // Set to Activiti
                String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);

                // Logs the index, value and runtime class of each entry; a null entry is logged
                // with a null class instead of throwing.
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Setting variable %s to %s", name, nodeList));
                    if (nodeList != null) {
                        for (int i = 0; i < nodeList.size(); i++) {
                            Object o = nodeList.get(i);
                            logger.trace(String.format("%s = %s (class: %s)", i, o, o != null ? o.getClass() : null));
                        }
                    }
                }

                // Stores the item's whole attachment list on the task, not just the newly added
                // nodes, under the Activiti name mapped from the data list attachments QName.
                task.setVariable(name, nodeList);

                // Reuses name for the workflow attachments variable, which is then reset to an
                // empty list.
                name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);

                // Clear attachments to prevent same attachments being
                // associated/saved again
                task.setVariable(name, new ActivitiScriptNodeList());

            } catch (InvalidNodeRefException e) {
                // Each handled exception is logged and then rethrown unchanged, so the caller
                // still receives it; a missing item ID fails with a NullPointerException that
                // bypasses these log lines.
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
