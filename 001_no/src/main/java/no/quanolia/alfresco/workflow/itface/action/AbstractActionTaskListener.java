/*
 * Shared helpers for action-task listeners, each resolving the related datalist item from the
 * execution variable. copyActionTaskVariablesToDatalistItem copies the action due date, action and
 * conclusion from the task onto that item. syncronizeAttachments moves the workflow attachments
 * into an "Actions" folder keyed by the item ID, associates and locks them, and sets the task's
 * datalist-attachments variable from the item's associations. It then empties the workflow
 * attachments variable. ForActionUserTaskCompleteListener calls both under the system user,
 * copying variables first.
 */
package no.quanolia.alfresco.workflow.itface.action;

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

    private static final long serialVersionUID = -9100329483609935210L;
    private static final Logger logger = Logger.getLogger(AbstractActionTaskListener.class);

    /**
     * The due date and action are always written, even when null, so a value cleared on the task
     * clears the item. The conclusion is written only when present, so a task without one keeps
     * the stored conclusion.
     */
    protected void copyActionTaskVariablesToDatalistItem(DelegateTask task) {
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistItem = datalistItemScriptNode.getNodeRef();
        nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE));
        nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION));
        Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_INTERFACE_ACTION_CONCLUSION);
        if(conclusion != null) {
            nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_INTERFACE_ACTION_CONCLUSION, conclusion);
        }
    }
    
    protected void syncronizeAttachments(DelegateTask task) {
        if(logger.isTraceEnabled()) {logger.trace("Entered synchronizeAttachments");}
        
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
        // The service is fetched by bean name from the application context; the cast fails if that
        // bean has another type.
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");
                
        if(logger.isTraceEnabled()) { logger.trace("Data list action item: " + datalistActionItem); }
        
        ActivitiScriptNodeList wfAttachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
        if(logger.isTraceEnabled()) {logger.trace("Attachments: " + wfAttachments);}
        
        // A null attachments variable skips the whole block, so the item and both attachment task
        // variables are left untouched.
        if(wfAttachments != null){
            try {
                // Move the action attachments into the attachments folder and link them to the data list item
                Integer itemId = (Integer) nodeService.getProperty(datalistActionItem, DatalistIDService.PROP_DATALISTITEM_ID);
                 
                if(logger.isTraceEnabled()) { logger.trace("Item ID: " + itemId); }
                
                // The order is move, then associate, then lock. The folder key is the ID as text,
                // so item 42 uses "42".
                moveToAttachmentsFolder("Actions", itemId.toString(), datalistActionItem, wfAttachments.getNodeReferences() );
                associateToDatalist(datalistActionItem, wfAttachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                workflowUtil.lockNodes(wfAttachments);
                
                // The list is read back from the item after association, so the task variable
                // reflects what the item holds rather than only this round's wfAttachments.
                ArrayList<NodeRef> nodeList = lyseWorkflowService.getAssociatedNodes(datalistActionItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
                
                if(logger.isTraceEnabled()) { logger.trace("Data list attachments: " + nodeList); }
                
                // Task variable names are the QNames mapped through the workflow converter, the
                // same mapping used for the clearing step below.
                String name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseDatalistModel.ASSOC_ATTACHMENTS);
                if(logger.isTraceEnabled()) {
                    logger.trace(String.format("Setting variable %s to %s", name, nodeList));
                    
                    if(nodeList != null) {
                        for(int i = 0; i < nodeList.size(); i++) {
                            Object o = nodeList.get(i);
                            logger.trace(String.format("%s = %s (class: %s)", i, o, (o != null ? o.getClass() : null) ));
                        }
                    }
                }
                task.setVariable(name, nodeList);

                //Clear the attachments field. All attachments are now in the data list action item.
                name = getLyseWorkflowUtil().getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // The variable is replaced with an empty list rather than null, so later reads get
                // a list with no entries.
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
