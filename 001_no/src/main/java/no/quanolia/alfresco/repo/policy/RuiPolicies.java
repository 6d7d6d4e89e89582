/*
 * Handles RUI list items the way the measures class handles its items. Each update copies the
 * review status label into the HSE status. A delete gathers the item's attachment targets in
 * beforeDeleteNode, and onDeleteNode deletes them at commit. Here the set lives only in the
 * per-thread field. The transaction holds only a Boolean marker, which shows whether the set has
 * already been renewed for that transaction. afterPropertiesSet binds the behaviours once per
 * class and checks that the four services are set.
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

public class RuiPolicies extends AbstractPolicy implements
		NodeServicePolicies.OnCreateNodePolicy, InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy,
		NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnUpdateNodePolicy {

	private static final Logger LOGGER = Logger.getLogger(RuiPolicies.class);
	
	/**
	 * This flag is static and shared by all instances, so only the first instance to initialise
	 * binds the behaviours.
	 */
	private static boolean isInitialized = false;
	/**
	 * Unlike the measures class, this field owns the set itself. beforeDeleteNode replaces it when
	 * the current transaction carries no marker yet.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
	
	private WorkflowService workflowService;
	private DatalistIDService datalistIDService;
	private LyseActivityService lyseActivityService;
	private LyseWorkflowService lyseWorkflowService;
	
	public void afterPropertiesSet() throws Exception {
		
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Entered afterPropertiesSet");
		
		if (!isInitialized) {
			
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_RUI_LIST, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			
			// Also bound on the generic content type, so deleting an attachment passes through
			// beforeDeleteNode; the deleted activity is logged for items only.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			
			// Bound only on the RUI list type and run at commit, after every beforeDeleteNode call
			// in the transaction has added its targets.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_RUI_LIST, new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			
			// EVERY_EVENT copies the status on each update rather than once per transaction.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
					LyseDatalistModel.TYPE_RUI_LIST, new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
			
			isInitialized = true;
			
		}
		
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
		Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
	}
	
	public void onUpdateNode(NodeRef nodeRef) {
		
		String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_RUI_REVIEW_STATUS);
		
		if(constraintValue != null){
			// The review status is stored as a constraint value. The HSE status gets the matching
			// display label from the property definition.
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_RUI_REVIEW_STATUS, constraintValue));
		} else {
			// Reached only when the review status is null, so this clears the HSE status.
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_RUI_REVIEW_STATUS));
		}
	}
	
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
		// Assumes beforeDeleteNode already ran on this thread; otherwise the set is null and this
		// throws. The set is renewed per transaction, so entries stay for later deletes in it;
		// exists() skips nodes already gone.
		Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
		while (iterator.hasNext()) {
			NodeRef nodeRef = iterator.next();
			
			if (nodeService.exists(nodeRef)) {
				nodeService.deleteNode(nodeRef);
			}
		}
	}
	

	/**
	 * When the user enters the delete action of a item we make sure to delete
	 * all related attachments to that item as well.
	 */
	public void beforeDeleteNode(NodeRef nodeRef) {
					
		// Created afresh for each transaction on the thread and reused for later deletes in it.
		String txnKey = RuiPolicies.class.getName() + ".nodesToDelete";
		// The marker holds no data; its presence only records that this transaction already has a
		// fresh set. For example, the first delete in a new transaction finds no marker and starts
		// an empty set. A second delete in that transaction finds both the set and the marker and
		// adds to the same set.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(txnKey) == null) {
			nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(txnKey, Boolean.TRUE);
		}

		// Only targets of the attachments association are gathered for deletion.
		List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		for(AssociationRef documentAssoc : documents){
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}

		// The activity is logged before deletion, while the item can still be read.
		if (LyseDatalistModel.TYPE_RUI_LIST.equals(nodeService.getType(nodeRef))) {
			lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.rui-deleted", true);
		}
	}


	/**
	 * Setting the default review status to new.
	 */
	public void onCreateNode(ChildAssociationRef childAssocRef) {
		
		// Overwrites any review status given at creation with the new value on the created child.
		nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_RUI_REVIEW_STATUS, LyseModel.RUIReviewStatus.NEW.getValue());
	}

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
