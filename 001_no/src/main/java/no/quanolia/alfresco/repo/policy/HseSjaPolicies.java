/*
 * Maintains SJA datalist items: it mirrors the SJA status as a label into the shared HSE status
 * property, resets the contractor property when the contractor link is removed, and deletes an
 * item's attachment documents when the item is deleted. Deletion uses two phases that share a
 * thread-local set. beforeDeleteNode collects attachment targets while the item still exists, and
 * onDeleteNode drains the set at commit, deleting each node that is still present. A transaction
 * resource keyed by the class name shows whether the set belongs to the current transaction. All
 * bindings are made once per class load when the bean initialises.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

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
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Policy impl for SJA datalist
 *
 *
 */
public class HseSjaPolicies extends AbstractPolicy implements NodeServicePolicies.OnUpdatePropertiesPolicy, NodeServicePolicies.OnCreateNodePolicy, InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnDeleteAssociationPolicy, NodeServicePolicies.OnUpdateNodePolicy {

	private static final Logger LOGGER = Logger.getLogger(HseSjaPolicies.class);

	/**
	 * Static, so only the first instance to initialise binds the behaviours; later instances skip
	 * straight to the checks.
	 */
	private static boolean isInitialized = false;
	/**
	 * Attachment nodes to delete at commit, held per thread; onDeleteNode empties it as it goes.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
	/**
	 * Key of the transaction resource that marks the set above as created in the current
	 * transaction.
	 */
	private static final String KEY_NODES_TO_DELETE = HseSjaPolicies.class.getName() + ".nodesToDelete";

	private WorkflowService workflowService;
	private SiteService siteService;
	private ContentService contentService;
	private DatalistIDService datalistIDService;
	private LyseWorkflowService lyseWorkflowService;
	private LyseActivityService lyseActivityService;
	private ProjectService projectService;

	@Override
	public void afterPropertiesSet() throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered afterPropertiesSet");
		}
		if (!isInitialized) {
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_HSE_SJA_LIST, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			// Generic content nodes are bound too, but beforeDeleteNode returns early for anything
			// that is not an SJA item, so for them the call has no effect.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			// Commit-time, so every item deleted in the transaction has added its attachments to
			// the set before this runs.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_HSE_SJA_LIST, new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, LyseDatalistModel.TYPE_HSE_SJA_LIST, new JavaBehaviour(this, "onUpdateProperties", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			// EVERY_EVENT, so the status label is refreshed on each update of an SJA item.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME, LyseDatalistModel.TYPE_HSE_SJA_LIST, new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
			// Both the contractor and the executed-by links are bound to onDeleteAssociation,
			// which itself acts only on the contractor link.
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_HSE_SJA_LIST, LyseModel.ASSOC_SJA_CONTRACTOR, new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_HSE_SJA_LIST, LyseModel.ASSOC_SJA_EXECUTED_BY, new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			isInitialized = true;
		}
		// Run on every initialisation, after any binding; a missing service fails bean startup
		// with IllegalArgumentException.
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(siteService, "You must provide an instance of SiteService.");
		Assert.notNull(contentService, "You must provide an instance of ContentService.");
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(projectService, "You must provide an instance of ProjectService.");
		Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
	}

	@Override
	public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {
		
	}

	@Override
	public void onUpdateNode(NodeRef nodeRef) {
		// The stored SJA status is a constraint value, and HSE status receives the label its
		// constraint defines for it.
		String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_SJA_STATUS);
		if (constraintValue != null) {
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_HSE_SJA_STATUS, constraintValue));
		} else {
			// Only reached when the SJA status is null, so HSE status is set to null as well.
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_SJA_STATUS));
		}
	}

	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {
		// A new SJA item starts in draft status, stored as the enum's value.
		nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_HSE_SJA_STATUS, LyseModel.SJAStatus.DRAFT.getValue());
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
	 * @param lyseWorkflowService
	 *            the lyseWorkflowService to set
	 */
	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

	/**
	 * @param lyseActivityService
	 *            the lyseActivityService to set
	 */
	public void setLyseActivityService(LyseActivityService lyseActivityService) {
		this.lyseActivityService = lyseActivityService;
	}

	/**
	 * @param projectService
	 *            the projectService to set
	 */
	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	/**
	 * Stores the references to the nodes that are to be deleted.
	 * 
	 * @param nodeRef
	 *            DatalistItem
	 */
	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// The type test comes first, so content-node deletions neither reset the set nor record an
		// activity.
		if (!LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(nodeService.getType(nodeRef))) {
			return;
		}
		// Created once per transaction so items deleted in one transaction accumulate into the same set.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE) == null) {
			// A new set is made when this thread has none or when the marker is missing, meaning
			// any old set came from another transaction; the marker then keeps later deletes in
			// this transaction on the same set.
			nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE, Boolean.TRUE);
		}

		// Read while the item still exists, so its attachment associations can still be listed.
		List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		for (AssociationRef documentAssoc : documents) {
			// A set, so a document shared by several deleted items is queued and deleted only
			// once.
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}

		// Log activity
		lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.sja-deleted", true);
	}

	/**
	 * Clears the 'SJA Contractor' property when the contractor association is removed
	 * 
	 * @param associationRef
	 *            the removed association
	 */
	@Override
	public void onDeleteAssociation(AssociationRef associationRef) {
		// The source may already be gone when the whole item is deleted
		if (nodeService.exists(associationRef.getSourceRef()) && LyseModel.ASSOC_SJA_CONTRACTOR.equals(associationRef.getTypeQName())) {
			// Only the contractor link passes the type test; the property with the association's
			// own QName on the source is overwritten with an empty string, and the exists() test
			// skips sources that are already deleted.
			nodeService.setProperty(associationRef.getSourceRef(), LyseModel.ASSOC_SJA_CONTRACTOR, "");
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
		// Requires an earlier beforeDeleteNode for an SJA item on this thread, since otherwise
		// get() is null.
		Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
		while (iterator.hasNext()) {
			NodeRef nodeRef = iterator.next();
			// Removed before deleting, so the set is empty afterwards and a second commit callback
			// in the same transaction finds nothing left to do.
			iterator.remove();
			// Skips documents already deleted, for example ones removed directly in the same
			// transaction.
			if (nodeService.exists(nodeRef)) {
				nodeService.deleteNode(nodeRef);
			}
		}
	}
}
