/*
 * Gives QA list task listeners a shared step that writes a task's QA fields and attachment changes
 * back onto the data list item linked to the workflow. The item comes from the
 * related-data-list-item execution variable. Eight QA properties are overwritten from task
 * variables, and attachments removed in the task are pruned from the item. Attachments added in
 * the workflow are then filed, associated and locked. Finally the item's current attachment list
 * is published as a workflow variable, so later steps see the set the repository now holds.
 */
package no.quanolia.alfresco.workflow.qalist;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public abstract class AbstractQAListTaskListener extends AbstractTaskListener {
    private static final long serialVersionUID = -6448328131989471835L;

    /**
     * Copy task variables that needs to be copied before task can complete.
     */
    protected void copyQAListTaskVariablesToDatalistItem(DelegateTask task) {
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNode datalistQAListItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // Assumes the execution already carries the related data list item; every later write
        // targets this node.
        NodeRef datalistQAListItem = datalistQAListItemScriptNode.getNodeRef();

        // Each property is copied without comparing it to the stored value, so the item ends up
        // matching the task for all eight fields, including review status and due date.
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_ACTIVITY_TYPE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_ACTIVITY_TYPE));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_HEADING, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_HEADING));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_DESCRIPTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_DESCRIPTION));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_DURATION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_DURATION));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_LOCATION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_LOCATION));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_REVIEW_STATUS, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_REVIEW_STATUS));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_DUE_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_DUE_DATE));
        nodeService.setProperty(datalistQAListItem, LyseModel.PROP_QA_AGREED_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_QA_AGREED_DATE));

        // The workflow service is looked up by bean name on every call.
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
        ArrayList<NodeRef> datalistAttachments = lyseWorkflowService.getAssociatedNodes(datalistQAListItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // This is the task's own data-list attachment list, which is compared with the item's
        // current associations just above.
        ArrayList<NodeRef> wfDataListAttachments = workflowUtil.getNodeArrayList(task, LyseDatalistModel.ASSOC_ATTACHMENTS);

        // Now, remove deleted attachments
        ActivitiScriptNodeList wfAttachments;

        wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Pruning runs before new attachments are added, so only associations the task no longer
        // lists are removed, never the ones about to be attached.
        removeDeletedAttachmentsFromDatalist(wfDataListAttachments, datalistAttachments);

        // With no workflow attachments variable, the filing, association and locking steps are
        // skipped and only the final publishing step runs.
        if (wfAttachments != null) {
            // The item's numeric ID, for example 12, is passed as the string "12" to
            // moveToAttachmentsFolder. An item without this ID fails here at toString().
            Integer itemId = (Integer)nodeService.getProperty(datalistQAListItem, DatalistIDService.PROP_DATALISTITEM_ID);

            moveToAttachmentsFolder("QA list", itemId.toString(), datalistQAListItem, wfAttachments.getNodeReferences());
            associateToDatalist(datalistQAListItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

            // Finally lock all nodes in workflow
            workflowUtil.lockNodes(wfAttachments);


            // Associations are read again after the additions, so the task variable holds the
            // merged list rather than the earlier snapshot.
            ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistQAListItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
            String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
            task.setVariable(name, nodeList);

            name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
            // The workflow attachment variable is reset to an empty list once its nodes have been
            // filed and associated.
            task.setVariable(name, new ActivitiScriptNodeList());
        }

        // Runs whether or not there were new attachments. It sets the item's attachment list on
        // the execution as well as the task, so the list is kept after this task ends.
        ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistQAListItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
        String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
        DelegateExecution execution = task.getExecution();
        execution.setVariable(name, nodeList);
    }
}
