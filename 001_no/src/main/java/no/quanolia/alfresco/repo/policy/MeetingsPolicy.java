/*
 * Removes the generated PDFs of HSE meeting items when the meeting is deleted or loses its PDF
 * association, and records a meeting-deleted activity. beforeDeleteNode collects the PDF
 * association targets into a per-thread set and marks the transaction with a resource keyed by
 * this class. onDeleteNode, at commit, deletes each collected target that still exists and empties
 * the set. onDeleteAssociation deletes the target of a removed PDF association as the system user.
 * Bindings are registered once per class through a static flag.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteNodePolicy;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Policy to call LyseActivityService 
 * 
 */
public class MeetingsPolicy extends AbstractPolicy implements 	InitializingBean,
																BeforeDeleteNodePolicy,
																OnDeleteNodePolicy,
																OnDeleteAssociationPolicy {
	
	private static final Logger logger = Logger.getLogger(MeetingsPolicy.class);

	/**
	 * Static, so only the first instance initialized binds the behaviours; later instances only
	 * run the null check.
	 */
	private static boolean isInitialized = false;
	
	/**
	 * Generated-PDF targets are kept between beforeDeleteNode and onDeleteNode on the same thread.
	 * The set is replaced at the first delete of each transaction, and entries are cleared once
	 * onDeleteNode has handled them.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
	
	private LyseActivityService lyseActivityService;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered afterPropertiesSet");
		}

		if (!MeetingsPolicy.isInitialized) {

			policyComponent.bindClassBehaviour(BeforeDeleteNodePolicy.QNAME, 
					LyseDatalistModel.TYPE_HSE_MEETING_LIST, 
					new JavaBehaviour(this, 
							"beforeDeleteNode",
							NotificationFrequency.FIRST_EVENT));
			
			// Deleting any TYPE_CONTENT node also queues that node's generated-PDF targets; the
			// meeting-deleted activity is logged for meetings only.
			policyComponent.bindClassBehaviour(BeforeDeleteNodePolicy.QNAME, 
					LyseModel.TYPE_CONTENT, 
					new JavaBehaviour(this, 
							"beforeDeleteNode",
							NotificationFrequency.FIRST_EVENT));
			
			// Runs at commit so every PDF gathered by beforeDeleteNode during the transaction is
			// handled in one pass.
			policyComponent.bindClassBehaviour(OnDeleteNodePolicy.QNAME, 
					LyseDatalistModel.TYPE_HSE_MEETING_LIST, 
					new JavaBehaviour(this, 
							"onDeleteNode",
							NotificationFrequency.TRANSACTION_COMMIT));
			
			// Bound to the association type, so only removal of the generated-PDF association from
			// a meeting item reaches onDeleteAssociation.
			policyComponent.bindAssociationBehaviour(OnDeleteAssociationPolicy.QNAME, 
					LyseDatalistModel.TYPE_HSE_MEETING_LIST, 
					LyseModel.ASSOC_MEETING_GENERATED_PDF, 
					new JavaBehaviour(this, 
							"onDeleteAssociation",
							NotificationFrequency.TRANSACTION_COMMIT));
			

			MeetingsPolicy.isInitialized = true;
		}

		// Checked on every instance, even one that skipped binding.
		Assert.notNull(this.lyseActivityService, "You must provide an instance of LyseActivityService.");
	}

	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// The key is the class, not the instance, so all instances share one marker per
		// transaction; a missing marker means a new transaction, and the old set is replaced.
		if (this.nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(MeetingsPolicy.class) == null) {
			this.nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(MeetingsPolicy.class, Boolean.TRUE);
		}
		
		// For content nodes this reads their own generated-PDF targets; duplicates across deletes
		// collapse in the HashSet.
		List<AssociationRef> documents = this.nodeService.getTargetAssocs(
				nodeRef, 
				LyseModel.ASSOC_MEETING_GENERATED_PDF);
		
		for (AssociationRef documentAssoc : documents) {
			this.nodesToDelete.get().add(documentAssoc.getTargetRef());
		}
		
		// The same behaviour fires for content nodes, so the activity is limited to meeting items
		// by this type check.
		if (LyseDatalistModel.TYPE_HSE_MEETING_LIST.equals(this.nodeService.getType(nodeRef))) {
			this.lyseActivityService.addDatalistItemActivity(
					nodeRef, 
					-1,
					"no.quanolia.datalist.meeting-deleted", 
					true);
		}
	}

	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef,
			boolean isNodeArchived) {
		
		Iterator<NodeRef> i = this.nodesToDelete.get().iterator();
		
		while (i.hasNext()) {
			NodeRef nodeRef = i.next();
			
			// A PDF may already have been removed, for instance by onDeleteAssociation, so
			// existence is checked first.
			if (this.nodeService.exists(nodeRef)) {
				this.nodeService.deleteNode(nodeRef);
			}
		}
		
		this.nodesToDelete.get().clear();
	}

	@Override
	public void onDeleteAssociation(final AssociationRef nodeAssocRef) {
		// Runs as the system user so the PDF is deleted whatever rights the current user holds on
		// it.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			
			@Override
			public Void doWork() {
				// Any association of another type passes through without deleting anything.
				if (LyseModel.ASSOC_MEETING_GENERATED_PDF.equals(nodeAssocRef.getTypeQName())) {
					NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
					
					if (nodeService.exists(attachmentNodeRef)) {
						nodeService.deleteNode(attachmentNodeRef);
					}
				}
				
				return null;
			}
		});
	}

	public void setLyseActivityService(LyseActivityService lyseActivityService) {
		this.lyseActivityService = lyseActivityService;
	}

}
