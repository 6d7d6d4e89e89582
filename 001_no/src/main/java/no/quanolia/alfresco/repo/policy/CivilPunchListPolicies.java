/*
 * Repository behaviours for civil punch list items. afterPropertiesSet binds them to the policy
 * component and checks the injected services. When a punch list item or a content node is about to
 * be deleted, beforeDeleteNode collects the targets of its attachment associations into a
 * per-thread set. For punch list items it also records a deletion activity. onDeleteNode runs at
 * commit and deletes those targets that still exist. onUpdateNode keeps the HSE status property in
 * step with the review status, and onCreateNode starts a new item at the draft review status.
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

public class CivilPunchListPolicies extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
        InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy,
        NodeServicePolicies.OnUpdateNodePolicy {
    private static final Logger logger = Logger.getLogger(CivilPunchListPolicies.class);

    /**
     * Static, so this guard is shared by every instance: only the first bean to run
     * afterPropertiesSet binds the behaviours, and later ones go straight to the asserts.
     */
    private static boolean isInitialized = false;

    /**
     * Per-thread set of attachment targets gathered before deletion and deleted after it. The set
     * is replaced at the first deletion of each transaction; the exists check in onDeleteNode
     * skips those already gone.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

    private WorkflowService workflowService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled())
            logger.trace("Entered afterPropertiesSet");

        // Binding happens before the asserts, so on the first call a missing service is reported
        // only after the behaviours are already registered.
        if (!isInitialized) {
            // bindClassBehaviour
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, new JavaBehaviour(this,
                            "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            // Also bound to the generic content type; the activity entry in beforeDeleteNode is
            // written only for punch list items.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT, new JavaBehaviour(this,
                            "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            // Runs at commit, after every beforeDeleteNode call of the transaction has added its
            // attachments. It reads the set of the committing thread, so both calls must run on
            // the same thread for the set to be there.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, new JavaBehaviour(this,
                            "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Fires on each update, so HSE status is rewritten every time a punch list item
            // changes, not only when its review status does.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, new JavaBehaviour(this, "onUpdateNode",
                    Behaviour.NotificationFrequency.EVERY_EVENT));

            isInitialized = true;
        }

        // Asserts
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
    }

    /**
     * Whenever the node has been updated, this method will synchronize the field "hse-approval-status" with
     * the field "civil-punch-review-status".
     *
     * @see org.alfresco.repo.node.NodeServicePolicies.OnUpdateNodePolicy#onUpdateNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    @Override
    public void onUpdateNode(NodeRef nodeRef) {
        // When a review status is set, HSE status receives the label that lyseNodeUtils derives
        // for that value from the property's constraint definition. When it is null, the else
        // branch reads the same null back, so HSE status is cleared.
        String constraintValue = (String) nodeService.getProperty(
                nodeRef, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS);

        if (constraintValue != null)
            nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.
                    getConstraintLabelFromPropertyDefinition(
                            LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, constraintValue));
        else
            nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
                    nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS));
    }

    /**
     * @see org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy#onCreateNode(org.alfresco.service.cmr.repository.ChildAssociationRef)
     */
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        // Overwrites whatever review status the creator supplied, so every created item starts at
        // draft.
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS,
                LyseModel.CivilPunchReviewStatus.DRAFT.getValue());
    }

    /**
     * {@inheritDoc}
     */
    public void beforeDeleteNode(NodeRef nodeRef) {
        // Created lazily, and again for each new transaction on this thread.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(this) == null) {
            // A fresh set is started when this thread has none yet, or when the current
            // transaction has no resource bound under this instance. Binding TRUE marks the
            // transaction, so later deletes in it add to the same set instead of replacing it.
            nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(this, Boolean.TRUE);
        }

        // Only target associations are followed, so the attachments the node links to are
        // collected here and deleted later, not now.
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents)
            nodesToDelete.get().add(documentAssoc.getTargetRef());

        // An exact type match is required, so subtypes of the punch list type do not produce the
        // activity entry.
        if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(nodeService.getType(nodeRef)))
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.civil-punch-deleted", true);
    }

    /**
     * {@inheritDoc}
     */
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        for (Iterator<NodeRef> iterator = nodesToDelete.get().iterator(); iterator.hasNext();) {
            NodeRef nodeRef = iterator.next();
            // A target may already be gone, for example when it was itself deleted in the same
            // transaction; the check avoids deleting a missing node.
            if (nodeService.exists(nodeRef))
                nodeService.deleteNode(nodeRef);
        }
    }

    /**
     * @param workflowService
     *            the workflowService to set
     */
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        // Overrides the inherited setter and keeps the service in this class's own field, which
        // afterPropertiesSet checks.
        this.workflowService = workflowService;
    }

    /**
     * @param datalistIDService
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    /**
     * @param lyseActivityService the lyseActivityService to set
     */
    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

}
