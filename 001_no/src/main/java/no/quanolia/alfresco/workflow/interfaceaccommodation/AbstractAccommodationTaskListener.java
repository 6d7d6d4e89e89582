/*
 * Writes the accommodation values held in task variables onto the datalist item that the workflow
 * execution points to, then brings that item's attachment associations in line with the task's
 * attachment lists. Subclasses call copyAccommodationTaskVariablesToDatalistItem from their
 * task-complete handlers. The item comes from an execution variable, and every other value comes
 * from task-scoped variables. When the task holds a workflow attachment list, those nodes are
 * filed under the item, associated with it and locked. The task variables are then reset: the
 * datalist association list holds the refreshed set and the workflow attachment list is empty.
 */
package no.quanolia.alfresco.workflow.interfaceaccommodation;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

/**
 * Base class for the accommodation task listeners that need the shared copy step; each subclass
 * supplies its own notifyInternal handling.
 */
public abstract class AbstractAccommodationTaskListener extends AbstractTaskListener {
    private static final long serialVersionUID = -6448328131989471835L;

    /**
     * Precondition: the related-datalist-item execution variable must hold an ActivitiScriptNode,
     * because it is cast and dereferenced without a check. The properties are written first and
     * the attachments are reconciled after, so a subclass that sets the status task variable
     * before calling this has that status stored on the item.
     */
    protected void copyAccommodationTaskVariablesToDatalistItem(DelegateTask task) {
        // Get the node service for main repository.
        NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // get reference to datalist item node
        ActivitiScriptNode datalistIrlItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
                LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // Every property write and association change below targets this node.
        NodeRef datalistAccommodationItem = datalistIrlItemScriptNode.getNodeRef();

        // Copy all variables
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_STATUS, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_STATUS));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_CONTRACT, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_CONTRACT));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_YEAR, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_YEAR));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_WEEK, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_WEEK));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_MONDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_MONDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_TUESDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_TUESDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_THURSDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_THURSDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_FRIDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_FRIDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_SATURDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_SATURDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_SUNDAY, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_SUNDAY));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED));
        nodeService.setProperty(datalistAccommodationItem, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST, (Serializable) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST));

        // copy attachments
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) this.workflowUtil.getAlfrescoContextBean("lyse.workflowService");
        // Snapshot of the item's attachment associations, taken before any change in this call and
        // used only for the removal comparison.
        ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistAccommodationItem, LyseDatalistModel.ASSOC_ATTACHMENTS);

        // Two task-side lists: the task's copy of the datalist attachment association, and the
        // workflow attachment list; the second may be null.
        ArrayList<NodeRef> wfDataListAttachments = this.workflowUtil.getNodeArrayList(task, LyseDatalistModel.ASSOC_ATTACHMENTS);
        ActivitiScriptNodeList wfAttachments = this.workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Removal runs before new attachments are associated, so it compares the task's list
        // against the item's associations as they stood at the start of this call.
        this.removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);

        // With no workflow attachment list the method ends after the removal step, and neither
        // attachment task variable is rewritten.
        if (wfAttachments != null) {
            // The item's datalist ID must be present, since toString is called on it; it is passed
            // as a string, next to the fixed list label, to the move step.
            Integer itemId = (Integer) nodeService.getProperty(datalistAccommodationItem, DatalistIDService.PROP_DATALISTITEM_ID);
            this.moveToAttachmentsFolder("Interface Requirement list", itemId.toString(), datalistAccommodationItem, wfAttachments.getNodeReferences()); // move to arkiv

            // Association follows the move, and locking follows association, all using the same
            // node references.
            this.associateToDatalist(datalistAccommodationItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
            this.workflowUtil.lockNodes(wfAttachments);

            // set specific variable
            ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistAccommodationItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
            // mapQNameToName turns the association QName into the variable name the task uses.
            String name = this.getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
            task.setVariable(name, nodeList);

            name = this.getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
            // An empty, non-null list replaces the workflow attachments. A later call on this task
            // still enters the branch above, but passes no nodes to the move, associate and lock
            // steps.
            task.setVariable(name, new ActivitiScriptNodeList());
        }
    }
}
