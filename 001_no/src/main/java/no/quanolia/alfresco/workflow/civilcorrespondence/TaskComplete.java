/*
 * Completes a civil correspondence task by copying its outcome, assignee and chosen due date to
 * the execution. As the system user it then writes the due date to the related datalist item,
 * links any replies, and adds the task comment. It also moves attachments into a folder named from
 * the item's ID, associates them and locks them. A task transition activity is posted after that
 * system work, and only when a related item is found.
 */
package no.quanolia.alfresco.workflow.civilcorrespondence;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class TaskComplete extends AbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(TaskComplete.class);
    
    private static final long serialVersionUID = -6653012062289189888L;
    
    private NodeService nodeService;
    
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    @Override
    public void notifyInternal(final DelegateTask task) {
        
        if(LOG.isTraceEnabled())
                LOG.trace("Execute");
        
        Object outcome = getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_OUTCOME);
        
        if(LOG.isDebugEnabled())
            LOG.debug("Item found on workflow, copying variables - outcome: "+ outcome);
                
        // Copy outcome to execution
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_OUTCOME, outcome);
        
        // The task's assignee username is copied so later steps of the execution can read it.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, task.getAssignee());
        
        // The task variable must be a Date or null; null is written to both due-date variables and
        // to the item.
        final Date dueDate = (Date)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_DUE_DATE);
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
        // Workflow due date and due date are given the same value.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
        
        Object item = getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        
        NodeRef nodeRef = null;
            
        if(item instanceof ActivitiScriptNode) {
            ActivitiScriptNode asn = (ActivitiScriptNode)item;
            nodeRef = asn.getNodeRef();
        } else if(item instanceof NodeRef) {
            nodeRef = (NodeRef)item;
        }
        
        // Copy variable to local var for final use
        final NodeRef relatedDatalistItem = nodeRef;
        
        if(null != relatedDatalistItem) {
            // Due date always needs to be updated
            Object taskVar = getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.ASSOC_REPLIES);
            ActivitiScriptNodeList replies = null;
            // Only an ActivitiScriptNodeList is used; any other value, such as a comma-separated
            // string, is ignored and no reply associations are created.
            if (taskVar != null && taskVar instanceof ActivitiScriptNodeList) {
              replies = (ActivitiScriptNodeList)taskVar;
            }

            // Final copy so the anonymous work class can read it.
            final ActivitiScriptNodeList repliesFinal = replies;
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            
                @Override
                public Void doWork() throws Exception {
                    nodeService.setProperty(relatedDatalistItem, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_DUE_DATE, dueDate);
                    
                    
                    if(repliesFinal != null) {
                        for (NodeRef reply : repliesFinal.getNodeReferences()) {
                            // One replies association is created from the item to each selected
                            // reply node.
                            nodeService.createAssociation(relatedDatalistItem, reply, LyseDatalistModel.ASSOC_REPLIES);
                        }
                    }
                                    
                    // Add comment
                    addDatalistComment(relatedDatalistItem, task, (String)getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT));
                    
                    // Get attachments from task
                    ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                    
                    // With attachments the item must carry a datalist item ID; a missing ID makes
                    // the toString call throw.
                    if(attachments != null) {
                        // Get datalistitem ID
                        Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
                        
                        // Move to attachments folder
                        moveToAttachmentsFolder("Correspondence", itemId.toString(), relatedDatalistItem, attachments.getNodeReferences());
                        
                        // Associate to datalistItem
                        associateToDatalist(relatedDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                        
                        // Lock nodes for further editing
                        workflowUtil.lockNodes(attachments);
                    }
                    
                    return null;
                }
            });
            
            // Post task transition activity
            postTaskTransitionActivity(task, nodeRef, (String) outcome);
        } else {
            // Without a resolvable item no property, association, comment or activity is written;
            // the execution variables above are already set.
            LOG.error("No item on Workflow, item type: "+(null == item ? "null" : item.getClass().getCanonicalName()));
        }
    }
}
