/*
 * Fills the start task with data from the related civil correspondence datalist item. It records
 * the task start time, then, as the system user, reads the item and copies its title, sender,
 * purpose and date into task variables. It also stores the targets of the item's replies and
 * attachments as comma-separated strings built by getAssocsString. The injected node service must
 * be set before a task event arrives, because both the copy step and getAssocsString call it.
 */
package no.quanolia.alfresco.workflow.civilcorrespondence;

import java.io.Serializable;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class StartTaskCreate extends AbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(StartTaskCreate.class);
    
    private static final long serialVersionUID = 7371905802301395241L;
    
    /**
     * Injected through the setter; a null value makes notifyInternal and getAssocsString throw.
     */
    private NodeService nodeService;

    public NodeService getNodeService() {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    private final LyseWorkflowUtil utils = LyseWorkflowUtilImpl.getInstance();

    @Override
    public void notifyInternal(final DelegateTask task) 
    {
        if(LOG.isTraceEnabled())
            LOG.trace("Execute");
        
        // set information on start task
        setTaskStartTime(task);
        
        
        // Runs as system so the item can be read regardless of the task user's permissions.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

            @Override
            public Void doWork() throws Exception {
                // Get variable for the item (this can be either ActivitiScriptNode or a node reference)
                Object item = utils.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
                
                // Extract the node-ref from the variable
                NodeRef nodeRef = null;
                // Both forms of the variable are accepted; any other type leaves nodeRef null and
                // ends in the error branch.
                if (item instanceof ActivitiScriptNode) {
                    ActivitiScriptNode asn = (ActivitiScriptNode)item;
                    nodeRef = asn.getNodeRef();
                } else if (item instanceof NodeRef){
                    nodeRef = (NodeRef)item;
                }
                
                // If nodeRef exist (else case should never occur)
                if(null != nodeRef) {
                    
                    LOG.info("Item found on workflow, copying variables");
                    
                    // Get all properties from nodeRef
                    Map<QName, Serializable> itemProps = nodeService.getProperties(nodeRef);

                    // Set task variables
                    utils.setTaskVar(task, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, item);
                    // The plain NodeRef is stored alongside the original variable, which may be a
                    // script node.
                    utils.setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_ITEM, nodeRef);
                    // A property the item lacks yields null, which is stored as the task variable
                    // value.
                    utils.setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_TITLE, itemProps.get(LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_TITLE));
                    utils.setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_FROM, itemProps.get(LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_FROM));
                    utils.setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_PURPOSE, itemProps.get(LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_PURPOSE));
                    utils.setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_DATE, itemProps.get(LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_DATE));
                    
                    // Get replies and set them into workflow
                    utils.setTaskVar(task, LyseWorkflowModel.ASSOC_REPLIES, getAssocsString(nodeRef, LyseDatalistModel.ASSOC_REPLIES));
                    
                    // Get attachments and set them into workflow
                    utils.setTaskVar(task, LyseWorkflowModel.ASSOC_ATTACHMENTS, getAssocsString(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS));
                    
                } else {
                    // Logs the actual type so a wrongly typed variable can be told apart from a
                    // missing one.
                    LOG.error("No item on Workflow, item type: "+(null == item ? "null" : item.getClass().getCanonicalName()));
                }
                return null;
                
            }
        });
    }
    
    /*
     * Get the assoc targets to be stored as comma-separated list
     */
    private String getAssocsString(NodeRef nodeRef, QName qname) {
        // Builds the target list; two targets A and B give "A,B", and no targets give an empty
        // string.
        String repliesVal = "";
        
        for (AssociationRef ar : nodeService.getTargetAssocs(nodeRef, qname)) {
            repliesVal += ar.getTargetRef().toString() + ",";
        }
        
        // Each target appends a trailing comma, so a non-empty result always ends with one to
        // strip.
        if(0 < repliesVal.length()) {
            // We know there is a , at the end, remove it
            repliesVal = repliesVal.substring(0, repliesVal.length()-1);
        }
        
        return repliesVal;
    }
}
