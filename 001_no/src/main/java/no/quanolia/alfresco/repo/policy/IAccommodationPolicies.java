/*
 * Handles interface accommodation datalist items: a method sets new items to draft status, and the
 * attachment documents of a deleted item are removed at commit. beforeDeleteNode, bound to
 * accommodation items and to generic content nodes, collects attachment targets into a
 * thread-local set while the item still exists. onDeleteNode, bound only to accommodation items
 * and run at commit, deletes each collected node that still exists. The ThreadLocal object itself
 * serves as the transaction-resource key that marks the set as belonging to the current
 * transaction.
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

/**
 * Policies class for the interface accommodation datalist
 *
 *
 */
public class IAccommodationPolicies extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy, InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy {
	private static final Logger logger = Logger.getLogger(IAccommodationPolicies.class);

	/**
	 * Static, so only the first instance to initialise binds the behaviours.
	 */
	private static boolean isInitialized = false;
	/**
	 * Attachment nodes to delete at commit, one set per thread; it also serves as the
	 * transaction-resource key, so each instance has its own marker.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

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
		if (!isInitialized) {
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			// Content nodes are bound as well, so document deletions also reach beforeDeleteNode;
			// FIRST_EVENT gives one call per node per transaction.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			// Commit-time, so it runs after every beforeDeleteNode of the transaction has filled
			// the set.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST, new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			isInitialized = true;
		}
		// Checked on every initialisation; a missing service stops bean startup with
		// IllegalArgumentException.
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(siteService, "You must provide an instance of SiteService.");
		Assert.notNull(contentService, "You must provide an instance of ContentService.");
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
	}

	public void onCreateNode(ChildAssociationRef childAssocRef) {
		// A new item starts in draft accommodation status, stored as the enum's value.
		nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_INTERFACE_ACCO_STATUS, LyseModel.AccommodationStatus.DRAFT.getValue());
	}

	@Override
	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	/**
	 * @param siteService
	 *            the siteService to set
	 */
	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	/**
	 * @param contentService
	 *            the contentService to set
	 */
	public void setContentService(ContentService contentService) {
		this.contentService = contentService;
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
	 * Stores the references to the nodes that are to be deleted.
	 *
	 * @param nodeRef
	 *            DatalistItem
	 */
	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// A fresh set is made when this thread has none, or when this transaction has no marker
		// yet because the set came from an earlier one.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(nodesToDelete) == null) {
			nodesToDelete.set(new HashSet<NodeRef>());
			// The ThreadLocal instance is the key and TRUE is only a marker, so later deletes in
			// the same transaction reuse the set.
			AlfrescoTransactionSupport.bindResource(nodesToDelete, Boolean.TRUE);
		}

		// Read before the item is removed, while its attachment associations can still be listed;
		// a document attached to two deleted items lands in the set once.
		List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		for (AssociationRef documentAssoc : documents) {
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}

		// Log activity
		if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(nodeService.getType(nodeRef))) {
			// Recorded only for accommodation items, not for the content nodes that also reach
			// this method.
			lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.iaccommodation-deleted", true);
		}
	}

	/**
	 * Deletes the related nodes collected in beforeDeleteNode.
	 * 
	 * @param childAssocRef
	 *            DatalistItem association
	 */
	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
		// Requires beforeDeleteNode to have run on this thread, otherwise get() is null; entries
		// stay in the set until the next transaction replaces it.
		Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
		while (iterator.hasNext()) {
			NodeRef nodeRef = iterator.next();
			// Skips nodes that are already gone, such as documents deleted earlier in the same
			// transaction.
			if (nodeService.exists(nodeRef)) {
				nodeService.deleteNode(nodeRef);
			}
		}
	}
}
