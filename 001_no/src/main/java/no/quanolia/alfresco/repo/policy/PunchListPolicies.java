/*
 * Reacts to repository events on punch list items. New items start in draft review status, and an
 * activity is recorded when an attachment is linked or unlinked and when an item is deleted.
 * Deleting an item also removes its attached documents. Deletion works in two phases that share a
 * per-thread set: beforeDeleteNode runs while the attachment associations still exist and gathers
 * their targets, and onDeleteNode runs at transaction commit and deletes what was gathered. The
 * handlers are bound on the first initialization of any instance, because the guard flag is
 * static.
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

public class PunchListPolicies extends AbstractPolicy implements
        NodeServicePolicies.OnDeleteAssociationPolicy, NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.OnCreateNodePolicy, InitializingBean,
        NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy {
    private static final Logger logger = Logger.getLogger(PunchListPolicies.class);

    /**
     * Shared by all instances, so a second bean of this class still runs the dependency checks but
     * binds no handlers.
     */
    private static boolean isInitialized = false;

    /* Attachments are collected in beforeDeleteNode, while the associations still exist,
    and deleted in onDeleteNode
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

    private WorkflowService workflowService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;

    /**
     * Binds the handlers first and then checks the three injected services. If any service is
     * missing, bean startup fails with the IllegalArgumentException that Assert.notNull throws.
     */
    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled()) { logger.trace("Entered afterPropertiesSet"); }

        if (!PunchListPolicies.isInitialized) {

            // beforeDeleteNode is bound for punch list items and for LyseModel.TYPE_CONTENT nodes.
            // With FIRST_EVENT it runs as soon as the delete is requested, while the associations
            // are still readable.
            this.policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_PUNCH_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            this.policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            // Deferred to commit, by which time beforeDeleteNode has filled this transaction's
            // set.
            this.policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_PUNCH_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Both association handlers fire only for the attachments association whose source is
            // a punch list item, and only at commit.
            this.policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_PUNCH_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            this.policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_PUNCH_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            PunchListPolicies.isInitialized = true;
        }

        Assert.notNull(this.workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(this.datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(this.lyseActivityService, "You must provide an instance of LyseActivityService.");
    }

    /**
     * Records an upload activity on the punch list item, keyed by its datalist item id. The item
     * must carry that id, because a null property cannot be unboxed to int.
     */
    @Override
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        if (LyseDatalistModel.ASSOC_ATTACHMENTS.equals(nodeAssocRef.getTypeQName())) {
            int id = (Integer)this.nodeService.getProperty(nodeAssocRef.getSourceRef(), DatalistIDService.PROP_DATALISTITEM_ID);
            this.lyseActivityService.addDatalistItemActivity(nodeAssocRef.getSourceRef(), id, "no.quanolia.datalist.punch-uploaded-attachment", false);
        }
    }

    /**
     * Records the matching removal activity. It passes true as the last argument, where creation
     * passes false.
     */
    @Override
    public void onDeleteAssociation(AssociationRef nodeAssocRef) {
        // Do not add activity if the punch list is gone
        if (this.nodeService.exists(nodeAssocRef.getSourceRef()) &&
            LyseDatalistModel.ASSOC_ATTACHMENTS.equals(nodeAssocRef.getTypeQName())) {
            int id = (Integer)this.nodeService.getProperty(nodeAssocRef.getSourceRef(), DatalistIDService.PROP_DATALISTITEM_ID);
            this.lyseActivityService.addDatalistItemActivity(nodeAssocRef.getSourceRef(), id, "no.quanolia.datalist.punch-deleted-attachment", true);
        }
    }

    /**
     * Writes the DRAFT value into the new child's review status, replacing any value given at
     * creation.
     */
    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        // initialize Punch Review Status
        this.nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_PUNCH_REVIEW_STATUS, LyseModel.PunchReviewStatus.DRAFT.getValue());
    }

    /**
     * Runs for both bound types. Attachment targets of either type are queued, but only a punch
     * list item gets the deleted activity.
     */
    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {
        // The set is created afresh for each transaction on the thread, so it starts empty in every
        // transaction.
        if (this.nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(PunchListPolicies.class) == null) {
            this.nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(PunchListPolicies.class, Boolean.TRUE);
        }
        List <AssociationRef> documents = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc: documents) {
            // Because the set is a HashSet, a document linked from several deleted items is queued
            // only once.
            this.nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(this.nodeService.getType(nodeRef))) {
            // Passes -1 as the id instead of reading the item's id property.
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.punch-deleted", true);
        }
    }

    /**
     * Requires beforeDeleteNode to have created the set on this thread. Each queued document that
     * still exists is deleted. The set is not emptied here; it keeps these entries until the first
     * beforeDeleteNode of a later transaction replaces it.
     */
    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        Iterator<NodeRef> iterator = this.nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            // Ensure to not attempt to delete the node if it no longer exists
            if (this.nodeService.exists(nodeRef)) {
                this.nodeService.deleteNode(nodeRef);
            }
        }
    }

    /**
     * @param workflowService
     *            the workflowService to set
     */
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

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }
}
