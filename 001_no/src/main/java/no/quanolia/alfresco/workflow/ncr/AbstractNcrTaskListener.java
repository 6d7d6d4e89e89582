/*
 * Base class for the NCR task listeners. copyNcrTaskVariablesToDatalistItem brings the attachments
 * of the NCR datalist item in line with what the task form holds. It reads the item from the
 * execution, compares the task's copy of the item's attachment list with the item's current
 * associations, and hands both to removeDeletedAttachmentsFromDatalist. It then files newly added
 * workflow attachments into an "NCR" folder keyed by the item's datalist id, associates and locks
 * them, and writes the refreshed association list back onto the task.
 */
package no.quanolia.alfresco.workflow.ncr;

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

public abstract class AbstractNcrTaskListener extends AbstractTaskListener
{

    private static final long serialVersionUID = 3227960324535447453L;

    /**
     * Both shown subclasses call this inside AuthenticationUtil.runAsSystem. It expects the
     * related datalist item to be set on the execution.
     */
    protected void copyNcrTaskVariablesToDatalistItem(DelegateTask task)
    {
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNode datalistIrlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        NodeRef datalistNcrItem = datalistIrlItemScriptNode.getNodeRef();
        // The service is looked up by bean name on every call. The cast fails if that bean is of
        // another type.
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
                .getAlfrescoContextBean("lyse.workflowService");
        ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistNcrItem,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        // The same attachments QName is read from two places: the task variable, which holds the
        // list the form shows, and the item's stored associations.
        ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task,
                LyseDatalistModel.ASSOC_ATTACHMENTS);

        ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Removals are applied even when no new attachments were added.
        removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);

        if (wfAttachments != null)
        {
            Integer itemId = (Integer) nodeService.getProperty(datalistNcrItem,
                    DatalistIDService.PROP_DATALISTITEM_ID);

            moveToAttachmentsFolder("NCR", itemId.toString(), datalistNcrItem, wfAttachments.getNodeReferences());
            associateToDatalist(datalistNcrItem, wfAttachments.getNodeReferences(),
                    LyseDatalistModel.ASSOC_ATTACHMENTS);
            workflowUtil.lockNodes(wfAttachments);

            // The associations are read again after associateToDatalist, so the list includes the
            // attachments just added.
            ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistNcrItem,
                    LyseDatalistModel.ASSOC_ATTACHMENTS);

            // Set task metadata to updated node list
            String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(
                    LyseDatalistModel.ASSOC_ATTACHMENTS);
            // The form's datalist-attachment list then shows the item's full current set on the
            // next task.
            task.setVariable(name, nodeList);

            // Clear task metadata
            name = getLyseWorkflowUtil().getWorkflowQNameConverter()
                    .mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
            // The list of newly added attachments is replaced by an empty list rather than null,
            // so the same files are not filed and associated again on a later completion.
            task.setVariable(name, new ActivitiScriptNodeList());
        }
    }
}
