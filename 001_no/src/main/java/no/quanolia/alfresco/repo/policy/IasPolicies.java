/*
 * Keeps the attachment documents of IAS data list items from outliving their items. When an IAS
 * item or a content node is about to be deleted, beforeDeleteNode collects the targets of its
 * attachments association into a set bound to the current transaction and reached through a
 * thread-local. At commit, onDeleteNode deletes whichever collected targets still exist. Deleting
 * an IAS item also records a deletion activity, onCreateNode stamps a draft review status, and
 * afterPropertiesSet binds the behaviours and checks that the injected services are present.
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

public class IasPolicies extends AbstractPolicy 
                                implements NodeServicePolicies.OnCreateNodePolicy,
                                           InitializingBean, 
                                           NodeServicePolicies.BeforeDeleteNodePolicy, 
                                           NodeServicePolicies.OnDeleteNodePolicy {
    
    private static final Logger logger = Logger.getLogger(IasPolicies.class);
    /**
     * Static, so the bindings in afterPropertiesSet are made only by the first instance created in
     * this class loader; later instances skip binding but still run the service checks.
     */
    private static boolean isInitialized = false;
    /**
     * Per-thread set of attachment nodes gathered before deletes, read back in onDeleteNode. It is
     * replaced for each transaction, so refs from earlier transactions on the same thread are dropped.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
    /**
     * Key of the transaction resource that holds the collected set; prefixing the class name keeps
     * it apart from other resources bound to the same transaction.
     */
    private static final String KEY_NODES_TO_DELETE = IasPolicies.class.getName() + ".nodesToDelete";
    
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
            // FIRST_EVENT runs beforeDeleteNode at the delete itself, while the node and its
            // attachments association can still be read.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_IAS_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT)
                    );
            // Also bound to the content type, so deleting a content node records its own
            // attachment targets.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT)
                    );
            // Deleting the collected targets waits until commit, after every before-delete in the
            // transaction has added its targets to the shared set.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_IAS_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            
            isInitialized = true;
        }

        // These checks run on every instance, after binding; a missing service makes
        // Assert.notNull throw IllegalArgumentException and bean creation fails.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(siteService, "You must provide an instance of SiteService.");
        Assert.notNull(contentService, "You must provide an instance of ContentService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
    }
    
    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        // Overwrites any review status given at creation, so every node passed to this callback
        // starts as draft.
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DRAFT.getValue());
    }

    @Override
    public void beforeDeleteNode(final NodeRef nodeRef) {
        // The set is created lazily, once per transaction.
        @SuppressWarnings("unchecked")
        Set<NodeRef> txnNodes = (Set<NodeRef>) AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE);
        if (txnNodes == null) {
            txnNodes = new HashSet<NodeRef>();
            AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE, txnNodes);
        }
        // Publishing the transaction's set through the thread-local is how onDeleteNode, which
        // does no transaction lookup, sees the same set. Because it is a set, an attachment shared
        // by several deleted items is recorded and deleted once.
        nodesToDelete.set(txnNodes);
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents) {
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        // The content-type binding reaches this method too, so the activity is limited to nodes
        // whose type equals the IAS list type exactly; subtypes do not match.
        if (LyseDatalistModel.TYPE_IAS_LIST.equals(nodeService.getType(nodeRef))) {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.ias-deleted", true);
        }
    }

    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // Reads the set through the thread-local, so beforeDeleteNode must already have run on
        // this thread. The set is not emptied afterwards; the exists check skips refs that have
        // already been deleted.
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
