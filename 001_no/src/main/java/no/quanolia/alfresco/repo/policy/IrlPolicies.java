/*
 * Keeps IRL data list items in step with the nodes they point to. Creating a supplier or
 * requirement-definer association copies the target's authority display name into a text property
 * on the item, and removing the association clears that property. Before an IRL item or a content
 * node is deleted, beforeDeleteNode collects the targets of its attachments association into a
 * per-thread set tagged with the transaction id. At commit, onDeleteNode deletes the targets that
 * still exist. Deleting an IRL item also records an activity, new items get a draft review status,
 * and afterPropertiesSet binds the behaviours and checks the injected services.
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

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public class IrlPolicies extends AbstractPolicy 
                                implements NodeServicePolicies.OnDeleteAssociationPolicy,
                                           NodeServicePolicies.OnCreateAssociationPolicy,
                                           NodeServicePolicies.OnCreateNodePolicy,
                                           InitializingBean,
                                           NodeServicePolicies.BeforeDeleteNodePolicy, 
                                           NodeServicePolicies.OnDeleteNodePolicy {

    private static final Logger logger = Logger.getLogger(IrlPolicies.class);
    /**
     * Static, so only the first instance in this class loader binds the behaviours; every instance
     * still runs the service checks.
     */
    private static boolean isInitialized = false;
    /**
     * Per-thread set of attachment nodes gathered before deletes; it is replaced when a new
     * transaction starts gathering, so only entries of the current transaction are kept.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
    /**
     * Id of the transaction that created the current nodesToDelete set; beforeDeleteNode compares
     * it with the running transaction to decide whether the set must be replaced.
     */
    private ThreadLocal<String> nodesToDeleteTxnId = new ThreadLocal<String>();
    
    private WorkflowService workflowService;
    private SiteService siteService;
    private ContentService contentService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Entered afterPropertiesSet");
        }

        if ( !isInitialized ) {
            // FIRST_EVENT calls beforeDeleteNode at the delete, while the attachments association
            // of the node can still be read.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_IRL_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT)
                    );
            // Deleting a content node also records its attachment targets.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT)
                    );
            // Runs at commit, once all before-delete calls of the transaction have filled the set.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_IRL_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            // Both association kinds are routed to the same onCreateAssociation, which tells them
            // apart by the association's type QName; an association of any other type changes
            // nothing there.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_IRL_LIST,
                    LyseDatalistModel.ASSOC_IRL_SUPPLIER,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_IRL_LIST,
                    LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            // Removing either association sends it to onDeleteAssociation, which clears the
            // matching text property.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, 
                    LyseDatalistModel.TYPE_IRL_LIST,
                    LyseDatalistModel.ASSOC_IRL_SUPPLIER,
                    new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, 
                    LyseDatalistModel.TYPE_IRL_LIST,
                    LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER,
                    new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            
            isInitialized = true;
        }

        // Checked on every instance; a null service makes Assert.notNull throw
        // IllegalArgumentException and the bean fails to start.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(siteService, "You must provide an instance of SiteService.");
        Assert.notNull(contentService, "You must provide an instance of ContentService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
    }

    @Override
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        // Reads the display-name property of the association target and stores it as plain text on
        // the source item. The cast expects a String; if the target has no such property, null is
        // read and stored as is.
        if (LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER.equals(nodeAssocRef.getTypeQName())) {
            NodeRef definerAuthority = nodeAssocRef.getTargetRef();
            String authorityDisplayName = (String) nodeService.getProperty(definerAuthority,
                    ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
            nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_IRL_DEFINER,
                    authorityDisplayName);
        } else if (LyseDatalistModel.ASSOC_IRL_SUPPLIER.equals(nodeAssocRef.getTypeQName())) {
            // The same copy for the supplier association, written to the supplier property instead
            // of the definer property.
            NodeRef definerAuthority = nodeAssocRef.getTargetRef();
            String authorityDisplayName = (String) nodeService.getProperty(definerAuthority,
                    ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
            nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_IRL_SUPPLIER,
                    authorityDisplayName);
        }
    }

    
    @Override
    public void onDeleteAssociation(AssociationRef nodeAssocRef) {
        // An association can go away together with its source node; the exists check keeps
        // setProperty away from a source that no longer exists.
        if ( nodeService.exists(nodeAssocRef.getSourceRef()) ) {
            if (LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER.equals(nodeAssocRef.getTypeQName())) {
                // An empty string, rather than removing the property, marks that no definer is
                // linked any more.
                nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_IRL_DEFINER, "");
            } else if (LyseDatalistModel.ASSOC_IRL_SUPPLIER.equals(nodeAssocRef.getTypeQName())) {
                nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_IRL_SUPPLIER, "");
            }
        }
    }
    
    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        //        Set initial status.
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DRAFT.getValue());
    }

    @Override
    public void beforeDeleteNode(final NodeRef nodeRef) {
        // Example: on one thread, transaction A deletes an item with attachments d1 and d2, giving
        // the set {d1, d2} tagged A. Later the same thread runs transaction B, the ids differ, and
        // a fresh empty set replaces the old one, so d1 and d2 are not handled again.
        // nullSafeEquals also copes with a null id, and it counts two nulls as equal.
        String txnId = AlfrescoTransactionSupport.getTransactionId();
        if (nodesToDelete.get() == null || !ObjectUtils.nullSafeEquals(txnId, nodesToDeleteTxnId.get())) {
            nodesToDelete.set(new HashSet<NodeRef>());
            nodesToDeleteTxnId.set(txnId);
        }
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents) {
            // Being a set, an attachment shared by several deleted nodes in one transaction is
            // kept once.
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        // Content nodes reach this method through the second binding; only nodes whose type is
        // exactly the IRL list type get the deletion activity.
        if (LyseDatalistModel.TYPE_IRL_LIST.equals(nodeService.getType(nodeRef))) {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.irl-deleted", true);
        }
    }

    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // Depends on beforeDeleteNode having filled the thread-local earlier on this thread. The
        // set stays filled after this call, and the exists check skips refs that are already gone.
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }
    
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }
    
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }


}
