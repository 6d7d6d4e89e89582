/*
 * Keeps action-with-project list items consistent through repository node policies.
 * afterPropertiesSet binds the update and delete callbacks once Spring has injected the services.
 * onUpdateNode copies the display label of the review status into the HSE status. onCreateNode
 * sets a given child's review status to DRAFT. beforeDeleteNode, run for list items and content
 * nodes, collects the targets of the node's attachments association into a per-thread set.
 * onDeleteNode runs at transaction commit for list items and deletes those targets that still
 * exist, so it relies on beforeDeleteNode having filled the set on the same thread first.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * This class is policy callback for
 * <ul>
 * <li>setting the review status to draft when an item is created</li>
 * <li>copying the review status label to the HSE status when an item is
 * updated</li>
 * <li>deleting the attached documents when an item is deleted</li>
 * </ul>
 */
public class ActionWithProjectPolicies extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
        InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy,
        NodeServicePolicies.OnDeleteNodePolicy,
		NodeServicePolicies.OnUpdateNodePolicy {

    private static final Logger LOGGER = Logger.getLogger(ActionWithProjectPolicies.class);
    /**
     * Stops the behaviours being bound twice if afterPropertiesSet runs again on this instance;
     * the flag is per instance, so each bean instance binds its own.
     */
    private boolean isInitialized = false;
    /**
     * Holds the attachment targets that beforeDeleteNode gathers and onDeleteNode consumes, kept
     * apart per thread so concurrent deletions do not share one set.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete =   new ThreadLocal<Set<NodeRef>>();
    /**
     * Key of the transaction resource that marks the current set as belonging to the running
     * transaction; in a new transaction the resource is absent and the set is replaced.
     */
    private static final String KEY_NODES_TO_DELETE = ActionWithProjectPolicies.class.getName() + ".nodesToDelete";
    // DI
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;
    private LyseWorkflowService lyseWorkflowService;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered afterPropertiesSet");
        }
        if (!isInitialized) {
            // FIRST_EVENT makes the callback fire only for the first such event in the
            // transaction.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));                           
            // Content nodes also feed the shared set, but onDeleteNode is bound only for list
            // items, so their targets are deleted only when a list item's onDeleteNode runs.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));                           
            // Deferred to commit, so every before-delete callback in the transaction has added to
            // the set before any document is deleted.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME, 
                    LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST, 
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME, 
                    LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST,
                    new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
    
            isInitialized = true;
        }
        // Checked on every call, after binding, so a missing dependency fails bean start-up.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
        Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
    }
    
	/**
	 * If the review status holds a constraint value, the HSE status gets that value's label,
	 * looked up from the review status property's constraint definition.
	 */
	public void onUpdateNode(NodeRef nodeRef) {
		String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS);
		if (constraintValue != null) {
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS, constraintValue));
		} else {
			// The review status is null on this branch, so the HSE status is set to null too.
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS));
		}
	    
	}
   
    /**
     * Overwrites any review status given at creation with the DRAFT value.
     */
    public void onCreateNode(ChildAssociationRef childAssocRef) {
		nodeService.setProperty(childAssocRef.getChildRef(), // nodeRef
				LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,
				LyseModel.ActionWithProjectReviewStatus.DRAFT.getValue());
	}

    /**
     * Runs while the node still exists, so its attachments association and type can still be read.
     */
    public void beforeDeleteNode(NodeRef nodeRef) {
        // The set is created lazily, once per transaction, on the first delete.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE) == null) {
            nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE, Boolean.TRUE);
        }
        
        // Get the Action Item Documents
    	java.util.List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	
    	// For each document this Action Item
    	for (AssociationRef documentAssoc : documents) {
    		// A HashSet, so a document attached to several deleted items is queued only once.
    		nodesToDelete.get().add(documentAssoc.getTargetRef());
    	}
    	
        // Exact type match: content nodes that reach this method record no activity.
        if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(nodeService.getType(nodeRef))) {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.action-deleted", true);
        }
    }

    /*
     * Post-delete trigger
     */
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
    	
        // delete all documents which belongs to Action Item
        for (Iterator<NodeRef> iterator = nodesToDelete.get().iterator(); iterator.hasNext();) {
            // Entries are not removed here; the set is replaced only when beforeDeleteNode next
            // runs in a new transaction.
            NodeRef nodeRef = iterator.next();
            // A queued document may already be gone, for example deleted earlier in the
            // transaction, so its existence is checked before deleting it.
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }
   
    /**
     * Injected by Spring; afterPropertiesSet rejects a null value.
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }
    
    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }
    
    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }
}
