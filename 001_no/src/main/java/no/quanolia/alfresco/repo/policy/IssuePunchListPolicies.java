/*
 * Keeps attachment documents of issue/punch list items from outliving their items. Before an
 * issue/punch item or a content node is deleted, beforeDeleteNode adds the targets of its
 * attachments association to a per-thread set. That set is renewed at the first delete of each
 * transaction, which is detected through a marker bound to the transaction. At commit,
 * onDeleteNode deletes the collected targets that still exist. Deleting an issue/punch item also
 * records an activity, new items get a draft review status, and afterPropertiesSet binds the
 * behaviours and checks the injected services.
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
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class IssuePunchListPolicies extends AbstractPolicy 
                                implements NodeServicePolicies.OnCreateNodePolicy,
                                           InitializingBean, 
                                           NodeServicePolicies.BeforeDeleteNodePolicy, 
                                           NodeServicePolicies.OnDeleteNodePolicy {
    
    private static final Logger logger = Logger.getLogger(IssuePunchListPolicies.class);
    /**
     * Static, so only the first instance in this class loader binds behaviours; later instances
     * only run the service checks.
     */
    private static boolean isInitialized = false;
    /**
     * Key of a transaction resource that serves only as a Boolean.TRUE marker saying this
     * transaction already has a fresh set; the set itself lives in the thread-local, not in the
     * transaction.
     */
    private static final String TXN_KEY_NODES_TO_DELETE = IssuePunchListPolicies.class.getName() + ".nodesToDelete";
    /**
     * Per-thread set of attachment refs shared between beforeDeleteNode and onDeleteNode; it is
     * replaced at the first delete of each transaction.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
    
    private WorkflowService workflowService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;


    @Override
    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Entered afterPropertiesSet");
        }

        if ( !isInitialized ) {
            // FIRST_EVENT calls beforeDeleteNode at the delete, while the node's attachments
            // association is still readable.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT)
                    );
            // Also bound to content nodes, whose attachment targets are collected as well; the
            // deletion activity is logged for issue/punch items only.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT)
                    );
            // The collected targets are deleted at commit, after every before-delete of the
            // transaction has run.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT)
                    );
            
            isInitialized = true;
        }

        // Runs on every instance; a missing service makes Assert.notNull throw
        // IllegalArgumentException and stops bean creation.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
    }
    
    /**
     * Stamps the new child with the draft issue/punch review status, replacing any value set at
     * creation.
     */
    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        //        Set initial status.
            nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, LyseModel.IssuePunchReviewStatus.DRAFT.getValue());
    }

    @Override
    public void beforeDeleteNode(final NodeRef nodeRef) {
        // A new transaction has no marker yet, so its first delete replaces the thread's set and
        // binds the marker, and later deletes in that transaction add to the same set. Example:
        // transaction A collects {d1}; the same thread then runs transaction B, finds no marker,
        // and starts from an empty set.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(TXN_KEY_NODES_TO_DELETE) == null) {
            nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(TXN_KEY_NODES_TO_DELETE, Boolean.TRUE);
        }
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents) {
            // The set keeps an attachment shared by several deleted nodes only once.
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        // Content nodes also arrive here; only nodes whose type equals the issue/punch list type
        // exactly get the deletion activity.
        if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(nodeService.getType(nodeRef))) {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.issuepunch-deleted", true);
        }
    }

    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // Reads the set through the thread-local, so beforeDeleteNode must have run earlier on
        // this thread; the set is not emptied after the loop.
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            // Refs collected earlier in this transaction may already be gone, so each one is checked
            // before deleting.
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }

    
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }


}
