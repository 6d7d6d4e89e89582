/*
 * Handles risk-reducing-measures list items. Each update sets the item's HSE status from its
 * measures status. When an item is deleted, its attachment targets are gathered first and deleted
 * at commit. beforeDeleteNode fills a set bound to the current transaction and points the
 * per-thread field at that same set. onDeleteNode later walks the set, so it depends on
 * beforeDeleteNode having run first on that thread. afterPropertiesSet binds the behaviours once
 * per class and checks that all four services are set.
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

public class RiskReducingMeasuresPolicies extends AbstractPolicy implements
		NodeServicePolicies.OnCreateNodePolicy, InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy,
		NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnUpdateNodePolicy {

	private static final Logger LOGGER = Logger.getLogger(RiskReducingMeasuresPolicies.class);
	
	/**
	 * This flag is static, so only the first instance to initialise binds the behaviours, and
	 * every instance sees the same flag.
	 */
	private static boolean isInitialized = false;
	/**
	 * Holds, for the current thread, the same set object that beforeDeleteNode binds to the
	 * transaction. This lets onDeleteNode reach the set without a transaction lookup.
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
			// Also bound on the generic content type, so deleting an attachment itself passes
			// through beforeDeleteNode; the deleted activity is logged for items only.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			
			// This binding covers the measures type only and runs at commit. By then, every
			// beforeDeleteNode call in the transaction has added its targets.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			
			// EVERY_EVENT runs the status copy on each update, not once per transaction.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
					LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
			
			isInitialized = true;
		}
		
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
		Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
	}
	
	
	public void onUpdateNode(NodeRef nodeRef) {
		
		// The stored status is a constraint value, and the HSE status receives its display label
		// from the property definition.
		String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_RRM_STATUS);
		
		if(constraintValue != null){
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_RRM_STATUS, constraintValue));
		} else {
			// This branch is reached only when the status is null, so it writes null and clears
			// the HSE status.
			nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_RRM_STATUS));
		}
	}
	
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
		// Assumes beforeDeleteNode already ran on this thread; with no prior call the set is null
		// and this throws. The set belongs to the current transaction, so entries do not carry
		// over to later transactions on the same thread; exists() skips those already gone.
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
					
		// Created lazily, once per transaction, and reused for later deletes in that transaction.
		@SuppressWarnings("unchecked")
		Set<NodeRef> nodes = (Set<NodeRef>) AlfrescoTransactionSupport.getResource(RiskReducingMeasuresPolicies.class.getName());
		if (nodes == null) {
			nodes = new HashSet<NodeRef>();
			// Because the set is bound to the transaction, deleting several items in one
			// transaction gathers all their targets in one set. For example, one item with
			// attachments A and B and another with C give {A, B, C}. The HashSet keeps an
			// attachment shared by both items only once.
			AlfrescoTransactionSupport.bindResource(RiskReducingMeasuresPolicies.class.getName(), nodes);
		}
		nodesToDelete.set(nodes);

		// Only targets of the attachments association are gathered. The item's other associations
		// are not followed.
		List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		for(AssociationRef documentAssoc : documents){
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}

		// The activity is written here because the item still exists and can be read before its
		// deletion.
		if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(nodeService.getType(nodeRef))) {
			lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.rrm-deleted", true);
		}
	}


	/**
	 * Setting the default value to identified risks.
	 */
	public void onCreateNode(ChildAssociationRef childAssocRef) {
		// Overwrites any status given at creation with the identified-risk value on the new child.
		nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_RRM_STATUS, LyseModel.RiskReducingMeasuresStatus.IDENTIFIED_RISK.getValue());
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
