/*
 * Keeps civil action list items consistent through repository node policies. afterPropertiesSet
 * binds the update and delete callbacks. onUpdateNode copies the review status label into the HSE
 * status, and onCreateNode sets a given child's review status to DRAFT. beforeDeleteNode collects
 * the attachment targets of deleted civil actions and content nodes into a per-thread set and logs
 * civil action deletions. onDeleteNode, at commit, drains that set and deletes each document that
 * still exists, which relies on beforeDeleteNode having run first on the same thread.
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
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * This class is policy callback for
 * <ul>
 * <li>setting the review status to draft when a civil action is created</li>
 * <li>copying the review status label to the HSE status when a civil action
 * is updated</li>
 * <li>deleting the attached documents when a civil action is deleted</li>
 * </ul>
 */
public class CivilActionListPolicies extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
        InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy,
        NodeServicePolicies.OnDeleteNodePolicy,
		NodeServicePolicies.OnUpdateNodePolicy {

    // LOGGER
    private static final Logger logger = Logger.getLogger(CivilActionListPolicies.class);

    /**
     * Static, so it is shared by every instance in the class loader: only the first instance to
     * run afterPropertiesSet binds behaviours, and later instances bind none.
     */
    private static boolean isInitialized = false;
    /**
     * Attachment targets waiting for deletion, kept apart per thread so concurrent deletions do
     * not share one set.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete =   new ThreadLocal<Set<NodeRef>>();

    // DI
    private WorkflowService workflowService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;
    private LyseWorkflowService lyseWorkflowService;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Entered afterPropertiesSet");
        }
        if (!isInitialized) {
            // FIRST_EVENT makes the callback fire only for the first such event in the
            // transaction.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_ACTION, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));                           
            // Content node deletions add to the same set, but their targets are deleted only when
            // onDeleteNode runs for a civil action.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));                           
            // Deferred to commit so all before-delete callbacks have filled the set before
            // documents are deleted.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME, 
                    LyseDatalistModel.TYPE_CIVIL_ACTION, 
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME, 
                    LyseDatalistModel.TYPE_CIVIL_ACTION,
                    new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
            isInitialized = true;
        }
        // Reads this class's own workflowService field, filled by the overriding setter below; a
        // missing dependency fails bean start-up.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
        Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
    }
    
	/**
	 * A review status constraint value is turned into its label from the property's constraint
	 * definition and stored as the HSE status.
	 */
	public void onUpdateNode(NodeRef nodeRef) {
		String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS);
		if (constraintValue != null) {
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS, constraintValue));
		} else {
			// The review status is null here, so the HSE status becomes null as well.
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS));
		}
	}
   
    /**
     * Overwrites any review status supplied at creation with the DRAFT value.
     */
    public void onCreateNode(ChildAssociationRef childAssocRef) {
		nodeService.setProperty(childAssocRef.getChildRef(), // nodeRef
				LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS,
				LyseModel.CivilActionReviewStatus.DRAFT.getValue());
	}

    public void beforeDeleteNode(NodeRef nodeRef) {
        // The set is created lazily per thread, and again for each new transaction.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(this) == null) {
            nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(this, Boolean.TRUE);
        }
        
        // Get the Civil Action Documents
    	java.util.List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	
    	// For each document
    	for (AssociationRef documentAssoc : documents) {
    		// A HashSet, so a document attached to several deleted civil actions is queued once.
    		nodesToDelete.get().add(documentAssoc.getTargetRef());
    	}
    	
        // Logs the deletion of a civil action in the activity feed while the node still exists.
        if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(nodeService.getType(nodeRef))) {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.civil.action-deleted", true);
        }
    }

    /*
     * Post-delete trigger
     */
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // delete all documents which belongs to Civil Actions
        for (Iterator<NodeRef> iterator = nodesToDelete.get().iterator(); iterator.hasNext();) {
            NodeRef nodeRef = iterator.next();
            // Removing each entry as it is processed leaves the set empty, so these documents are
            // not handled again by a later onDeleteNode call on this thread.
            iterator.remove();
            // A queued document may already have been deleted earlier in the transaction, so its
            // existence is checked first.
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }
   
    /**
     * Overrides the inherited setter and stores the service in this class's own field, which
     * afterPropertiesSet checks.
     */
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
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
