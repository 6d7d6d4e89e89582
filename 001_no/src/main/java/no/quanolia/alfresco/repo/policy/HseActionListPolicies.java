/*
 * Maintains HSE action-list datalist items: it keeps a status label in step with the review status
 * and removes an item's attachment documents when the item is deleted. Deletion works in two
 * phases that share per-thread state. beforeDeleteNode runs once per node per transaction while
 * the item still exists and collects its attachment targets into a thread-local set. onDeleteNode
 * runs at commit and deletes each collected node that still exists. A transaction resource marks
 * whether the set belongs to the current transaction, so each new transaction starts with a fresh
 * set.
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
 * Policies related to the HSE action list datalist
 *
 *
 */
public class HseActionListPolicies extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy, InitializingBean,
        NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnUpdateNodePolicy {
    private static final Logger logger = Logger
            .getLogger(HseActionListPolicies.class);

    /**
     * Static, so the behaviours are bound once per class load, by the first instance to
     * initialise.
     */
    private static boolean isInitialized = false;

    /**
     * Transaction resource key; its presence tells beforeDeleteNode that the thread-local set was
     * already created in the current transaction.
     */
    private static final String TXN_KEY_NODES_TO_DELETE = HseActionListPolicies.class.getName() + ".nodesToDelete";

    /**
     * Attachment nodes waiting for deletion, held per thread; a set left over from an earlier
     * transaction on the same thread is replaced once the marker under the key above is missing.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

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
            // Bound both to action items and to generic content nodes, so beforeDeleteNode also
            // runs when a document is deleted; FIRST_EVENT means once per node per transaction.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_HSE_ACTION_LIST, new JavaBehaviour(this,
                    "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT, new JavaBehaviour(this,
                    "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            // Runs when the transaction commits, so by then every beforeDeleteNode call in that
            // transaction has added to the set.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_HSE_ACTION_LIST, new JavaBehaviour(this,
                    "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            // EVERY_EVENT, so the status label is recomputed on each update of an action item.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_HSE_ACTION_LIST, new JavaBehaviour(this,
                    "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));

            isInitialized = true;
        }
        // These checks run on every initialisation, even when the bindings were skipped, and fail
        // bean startup if a service is missing.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
        Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
    }

    public void onUpdateNode(NodeRef nodeRef) {
        // The stored review status is a constraint value; HSE status receives the label that the
        // property's constraint defines for that value.
        String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS);
        if (constraintValue != null) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, constraintValue));
        } else {
            // Only reached when the review status is null, so this writes null and clears the HSE
            // status too.
            nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS));
        }
    }

    public void onCreateNode(ChildAssociationRef childAssocRef) {
        // A new item starts with the draft review status, stored as the enum's value.
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.DRAFT.getValue());
    }

    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {
        // Created once per transaction so items deleted in one transaction accumulate into the same set.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(TXN_KEY_NODES_TO_DELETE) == null) {
            // Reached when this thread has no set yet, or when the marker is absent, meaning the
            // set came from an earlier transaction.
            nodesToDelete.set(new HashSet<NodeRef>());
            // The resource only marks the transaction; the set itself lives in the ThreadLocal.
            AlfrescoTransactionSupport.bindResource(TXN_KEY_NODES_TO_DELETE, Boolean.TRUE);
        }

        // Read before the deletion takes place, while the node's associations can still be listed.
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents) {
            // A HashSet, so a document attached to two items deleted in one transaction is queued
            // once: items with attachments A, B and B, C give the set {A, B, C}.
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }

        // Log activity
        if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(nodeService.getType(nodeRef))) {
            // Content nodes also reach this method, so the activity is recorded only when the
            // deleted node is an action item.
            lyseActivityService.addDatalistItemActivity(nodeRef, -1,
                    "no.quanolia.datalist.action-deleted", true);
        }
    }

    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // Requires beforeDeleteNode to have run on this thread first, since otherwise get()
        // returns null; entries are not removed here, so the set keeps them until a new
        // transaction replaces it.
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            // The exists() test skips documents that are already gone, for example because they
            // were deleted earlier in the same transaction.
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }

    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * @param datalistIDService
     *            the datalistIDService to set
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    /**
     * @param lyseActivityService
     *            the lyseActivityService to set
     */
    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

    /**
     * @param lyseWorkflowService
     *            the lyseWorkflowService to set
     */
    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }
}
