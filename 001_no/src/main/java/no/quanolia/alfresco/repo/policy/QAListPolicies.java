/*
 * Applies the same lifecycle handling to QA list items. New items start in the QA draft review
 * status, and deleting an item records an activity and removes the documents its attachments
 * association points to. The responsible association is also mirrored into a plain text property
 * on the item. As with punch lists, beforeDeleteNode fills a per-thread set while associations
 * still exist, and onDeleteNode deletes its contents at commit. A marker bound to the transaction
 * decides when the set starts over. Handlers are bound only on the first initialization, guarded
 * by a static flag.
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
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class QAListPolicies extends AbstractPolicy implements
        NodeServicePolicies.OnDeleteAssociationPolicy, NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.OnCreateNodePolicy, InitializingBean,
        NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy {
    private static final Logger logger = Logger.getLogger(QAListPolicies.class);

    /**
     * Shared by all instances, so handlers are bound once no matter how many beans of this class
     * are created.
     */
    private static boolean isInitialized = false;

    /**
     * Holds the attachment targets queued by beforeDeleteNode until onDeleteNode runs at commit,
     * with one set per thread.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

    private WorkflowService workflowService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;

    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled()) { logger.trace("Entered afterPropertiesSet"); }

        if (!QAListPolicies.isInitialized) {

            this.policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_QA_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            this.policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            this.policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_QA_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Here the association handlers watch the responsible association, not attachments,
            // and run at commit.
            this.policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_QA_LIST, LyseDatalistModel.ASSOC_QA_RESPONSIBLE,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            this.policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_QA_LIST, LyseDatalistModel.ASSOC_QA_RESPONSIBLE,
                    new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            QAListPolicies.isInitialized = true;
        }

        Assert.notNull(this.workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(this.datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(this.lyseActivityService, "You must provide an instance of LyseActivityService.");
    }

    /**
     * set displayname from authority
     */
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        if (LyseDatalistModel.ASSOC_QA_RESPONSIBLE.equals(nodeAssocRef.getTypeQName())) {
            NodeRef definerAuthority = nodeAssocRef.getTargetRef();
            String authorityDisplayName = (String)this.nodeService.getProperty(definerAuthority, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
            this.nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_QA_RESPONSIBLE, authorityDisplayName);
        }
    }

    @Override
    public void onDeleteAssociation(AssociationRef nodeAssocRef) {
        // Do not clear the responsible if the qa list is gone
        if (this.nodeService.exists(nodeAssocRef.getSourceRef()) &&
                LyseDatalistModel.ASSOC_QA_RESPONSIBLE.equals(nodeAssocRef.getTypeQName())) {
            // Writes an empty string rather than removing the property.
            this.nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_QA_RESPONSIBLE, "");
        }
    }

    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        // initialize QA Review Status
        this.nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.DRAFT.getValue());
    }

    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {
        // The per-thread set is created afresh for each transaction on the thread.
        if (this.nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(QAListPolicies.class) == null) {
            this.nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(QAListPolicies.class, Boolean.TRUE);
        }
        // Attachments are collected even though this class's association handlers watch only the
        // responsible association. Duplicate targets collapse in the HashSet.
        List <AssociationRef> documents = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc: documents) {
            this.nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        if (LyseDatalistModel.TYPE_QA_LIST.equals(this.nodeService.getType(nodeRef))) {
            // Passes -1 in place of the item's id property.
            this.lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.qa-deleted", true);
        }
    }

    /**
     * Requires beforeDeleteNode to have created the set on this thread. Queued documents that
     * still exist are deleted.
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
        // Emptying the set after the loop means a later commit on this thread handles only what
        // was queued since then.
        this.nodesToDelete.get().clear();
    }

    /**
     * @param workflowService  the workflowService to set
     */
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * @param datalistIDService  the datalistIDService to set
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }
}
