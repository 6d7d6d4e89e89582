/*
 * Keeps action-list items in step with related nodes through repository policy callbacks. New
 * items get a DRAFT review status, and each update copies the review status label into the HSE
 * status. On deletion, beforeDeleteNode gathers attachment targets into a per-thread set and
 * records an activity. onDeleteNode then runs at transaction commit, deletes each gathered target
 * that still exists and empties the set. The behaviours are bound once per class through a static
 * flag, so only the first instance to be initialized registers them.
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

import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnUpdateNodePolicy;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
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
 * Policy to call LyseActivityService to create activities
 * 
 */
public class MccActionListPolicies extends AbstractPolicy implements OnCreateNodePolicy, 
																InitializingBean,
																BeforeDeleteNodePolicy,
																OnDeleteNodePolicy,
																OnUpdateNodePolicy {
	
	private static final Logger logger = Logger.getLogger(MccActionListPolicies.class);

	/**
	 * Static, so it is shared by every instance in the class loader; after the first
	 * afterPropertiesSet, later instances skip binding but still run the null checks below.
	 */
	private static boolean isInitialized = false;
	
	/**
	 * Attachment targets are collected in beforeDeleteNode and read later in onDeleteNode, on the
	 * same thread. The set is replaced at the first delete of each transaction and cleared after
	 * use.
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

		if (!MccActionListPolicies.isInitialized) {

			// beforeDeleteNode is bound both to action list items and to TYPE_CONTENT, so deleting
			// content also gathers that node's attachment targets; the action-deleted activity is
			// logged for action list items only.
			policyComponent.bindClassBehaviour(BeforeDeleteNodePolicy.QNAME, 
					LyseDatalistModel.TYPE_MCC_ACTION_LIST, 
					new JavaBehaviour(this, 
							"beforeDeleteNode",
							NotificationFrequency.FIRST_EVENT));
			
			policyComponent.bindClassBehaviour(BeforeDeleteNodePolicy.QNAME, 
					LyseModel.TYPE_CONTENT, 
					new JavaBehaviour(this, 
							"beforeDeleteNode",
							NotificationFrequency.FIRST_EVENT));
			
			// Bound at TRANSACTION_COMMIT so the gathered targets are deleted at commit, after the
			// beforeDeleteNode calls of the transaction have filled the set.
			policyComponent.bindClassBehaviour(OnDeleteNodePolicy.QNAME, 
					LyseDatalistModel.TYPE_MCC_ACTION_LIST, 
					new JavaBehaviour(this, 
							"onDeleteNode",
							NotificationFrequency.TRANSACTION_COMMIT));
			
			// EVERY_EVENT runs the mirroring on each update, so the HSE status follows every
			// change to the review status within a transaction.
			policyComponent.bindClassBehaviour(OnUpdateNodePolicy.QNAME, 
					LyseDatalistModel.TYPE_MCC_ACTION_LIST, 
					new JavaBehaviour(this, 
							"onUpdateNode",
							NotificationFrequency.EVERY_EVENT));
			

			MccActionListPolicies.isInitialized = true;
		}

		// These checks run on every instance, even those that skipped binding, so a missing
		// service makes bean creation fail with an IllegalArgumentException.
		Assert.notNull(this.workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(this.datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(this.lyseActivityService, "You must provide an instance of LyseActivityService.");
		Assert.notNull(this.lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
	}

	/**
	 * Mirrors the label of the review status into the HSE status
	 */
	@Override
	public void onUpdateNode(NodeRef nodeRef) {
		// The stored value is a constraint value; the text written to the HSE status is the label
		// that the property definition's constraint gives for it.
		String constraintValue = (String) this.nodeService.getProperty(
				nodeRef, 
				LyseModel.PROP_MCC_ACTION_REVIEW_STATUS);
		
		if (constraintValue != null) {
			this.nodeService.setProperty(
					nodeRef, 
					LyseModel.PROP_HSE_STATUS, 
					this.lyseNodeUtils.getConstraintLabelFromPropertyDefinition(
							LyseModel.PROP_MCC_ACTION_REVIEW_STATUS, 
							constraintValue));
		} else {
			// Reached only when the review status is null, so this writes null to the HSE status
			// as well and drops any earlier label.
			this.nodeService.setProperty(
					nodeRef, 
					LyseModel.PROP_HSE_STATUS, 
					this.nodeService.getProperty(
							nodeRef, 
							LyseModel.PROP_MCC_ACTION_REVIEW_STATUS));
		}
	}

	/**
	 * Sets review status to DRAFT
	 */
	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {
		this.nodeService.setProperty(childAssocRef.getChildRef(), 
				LyseModel.PROP_MCC_ACTION_REVIEW_STATUS, 
				LyseModel.MccActionReviewStatus.DRAFT.getValue());
	}

	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// The set is created afresh on the first delete seen in each transaction.
		if (this.nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(this) == null) {
			// The transaction resource keyed by this instance is absent in a new transaction, so a
			// set left from an earlier transaction on the same thread is replaced rather than
			// reused.
			this.nodesToDelete.set(new HashSet<NodeRef>());
			// With the marker bound, later deletes in the same transaction add to the same set.
			AlfrescoTransactionSupport.bindResource(this, Boolean.TRUE);
		}
		
		// For a content node this reads its own attachment associations; targets from each node
		// deleted in the transaction collect in one set, and a target reached twice is stored once
		// because it is a HashSet.
		List<AssociationRef> documents = this.nodeService.getTargetAssocs(
				nodeRef, 
				LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		for (AssociationRef documentAssoc : documents) {
			this.nodesToDelete.get().add(documentAssoc.getTargetRef());
		}
		
		// The type check is needed because the same behaviour also fires for content nodes, which
		// must not produce an action-deleted activity.
		if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(this.nodeService.getType(nodeRef))) {
			this.lyseActivityService.addDatalistItemActivity(
					nodeRef, 
					-1,
					"no.quanolia.datalist.action-deleted", 
					true);
		}
	}

	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef,
			boolean isNodeArchived) {
		
		// Reads the set that beforeDeleteNode filled on this thread; because this runs at commit,
		// the set holds what was gathered during the transaction.
		Iterator<NodeRef> i = this.nodesToDelete.get().iterator();
		
		while (i.hasNext()) {
			NodeRef nodeRef = i.next();
			
			// A target may already have been removed by the time commit runs, so existence is
			// checked before deleting it.
			if (this.nodeService.exists(nodeRef)) {
				this.nodeService.deleteNode(nodeRef);
			}
		}
		// Clearing means a further call on this thread finds nothing left to delete.
		this.nodesToDelete.get().clear();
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

	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

}
