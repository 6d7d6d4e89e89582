/*
 * Keeps generic action list items and their attachments consistent by binding repository node and
 * association behaviours to the item type once. When an item is created, onCreateNode turns on
 * property auto-versioning, adds the child-attachable aspect and creates an Attachments folder
 * linked back to the item. Deletion is two-phase over a per-thread set: beforeDeleteNode runs at
 * once and records the item's attachment targets, then onDeleteNode deletes them at commit.
 * Changes to attachments associations go through inherited helpers and a rule for unlinking
 * documents from the attachment folder.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class GenericActionListPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
		NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnCreateAssociationPolicy,
		NodeServicePolicies.BeforeDeleteAssociationPolicy, NodeServicePolicies.BeforeDeleteNodePolicy {
	private static final Logger LOGGER = Logger.getLogger(GenericActionListPolicy.class);
	/**
	 * Static, so the behaviours are bound at most once for the loaded class even if
	 * afterPropertiesSet runs on more than one instance.
	 */
	private static boolean isInitialized = false;
	private DatalistIDService datalistIDService;
	private LyseActivityService lyseActivityService;
	private SiteService siteService;
	private ProjectService projectService;

	/**
	 * Per thread, because beforeDeleteNode and onDeleteNode for one deletion run on the same
	 * thread but at different times. The set is emptied at commit and replaced when a new
	 * transaction starts deleting on the thread.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

	/**
	 * Key of a transaction-bound marker; getResource returns null for it in any transaction that
	 * has not yet bound it, which is how beforeDeleteNode spots the first deletion of a
	 * transaction.
	 */
	private static final String KEY_NODES_TO_DELETE_TXN = GenericActionListPolicy.class.getName() + ".nodesToDeleteTxn";

	public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "Generic-actions-{0}-attachments";

	@Override
	public void afterPropertiesSet() throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered afterPropertiesSet");
		}
		// All bindings but one use TRANSACTION_COMMIT, so their calls are queued and run when the
		// transaction commits.
		if (!isInitialized) {
			isInitialized = true;
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, new JavaBehaviour(this, "onCreateNode",
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(
							this, NodeServicePolicies.OnCreateAssociationPolicy.QNAME.getLocalName(),
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(
							this, NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME.getLocalName(),
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			// FIRST_EVENT makes beforeDeleteNode run immediately, while the item and its
			// attachment associations still exist to be read.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, new JavaBehaviour(this, "beforeDeleteNode",
							Behaviour.NotificationFrequency.FIRST_EVENT));
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, new JavaBehaviour(this, "onDeleteNode",
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

		}
		// These checks sit outside the one-time guard, so every instance fails start-up with
		// IllegalArgumentException if a dependency was not injected.
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
		Assert.notNull(siteService, "You must provide an instance of SiteService.");
		Assert.notNull(projectService, "You must provide an instance of ProjectService.");
	}

	/**
	 * Called at commit for each attachments association created from an item; the work is done by
	 * the inherited moveAttachmentToAttachmentFolder.
	 */
	@Override
	public void onCreateAssociation(AssociationRef nodeAssocRef) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Association created");
		}
		moveAttachmentToAttachmentFolder(nodeAssocRef);
	}

	/**
	 * Relies on beforeDeleteNode having filled nodesToDelete on this thread earlier in the
	 * transaction; without it get() returns null.
	 */
	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
		// Delete the attachments collected before the node was deleted
		Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
		while (iterator.hasNext()) {
			NodeRef nodeRef = iterator.next();
			// The set can hold nodes already removed earlier in the transaction, so deleting
			// without this check would fail.
			if (nodeService.exists(nodeRef)) {
				nodeService.deleteNode(nodeRef);
			}
		}
		// Emptied so that when several items are deleted in one transaction, the first commit-time
		// call deletes all collected attachments and later calls loop over nothing; e.g. two items
		// with three attachments in total are all removed by the first call.
		nodesToDelete.get().clear();
	}

	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// A fresh set is made when the thread has none or the current transaction carries no
		// marker, so targets left from an earlier transaction on a reused thread are dropped.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE_TXN) == null) {
			nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE_TXN, Boolean.TRUE);
		}

		// Collect attached documents for deletion
		List<AssociationRef> documents = nodeService
				.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Further deletions in the same transaction add to the same set, which drops duplicates:
		// items attached to {a,b} and {b,c} give {a,b,c}.
		for (AssociationRef documentAssoc : documents) {
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}

		List<AssociationRef> folders = nodeService.getTargetAssocs(nodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		// The attachment folders are only passed to the inherited
		// removeUndeletedAspectFromFolders; they are not queued for deletion here.
		for (AssociationRef folder : folders) {
			removeUndeletedAspectFromFolders(folder.getTargetRef());
		}
		// Recorded here rather than in onDeleteNode because the item still exists at this point.
		lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.generic-action-deleted", true);
	}

	/**
	 * Setting PROP_AUTO_VERSION_PROPS to true asks the repository to version property changes on
	 * the item, not only content changes.
	 */
	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {
		NodeRef nodeRef = childAssocRef.getChildRef();

		// Enable auto version
		nodeService.setProperty(nodeRef, ContentModel.PROP_AUTO_VERSION_PROPS, true);

		// Add child-attachable aspect
		nodeService.addAspect(nodeRef, LyseDatalistModel.ASPECT_CHILD_ATTACHABLE, null);

		// Create attachment folder
		PropertyMap attachmentFolderProps = new PropertyMap();
		// The folder hangs under the item by the ASSOC_CHILD_ATTACHMENTS child association and is
		// also linked by the ASSOC_ATTACHMENT_FOLDER peer association made next, which
		// beforeDeleteNode follows.
		attachmentFolderProps.put(ContentModel.PROP_NAME, "Attachments");
		NodeRef attachmentContainer = nodeService.createNode(nodeRef,
				LyseDatalistModel.ASSOC_CHILD_ATTACHMENTS,
				QName.createQName("http://ns.quanolia.no/model/datalist/1.0", "Attachments"),
				ContentModel.TYPE_FOLDER, attachmentFolderProps).getChildRef();

		// Associate attachment folder
		nodeService.createAssociation(nodeRef, attachmentContainer,
				LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
	}

	/**
	 * Called at commit for each removed attachments association; the target may already be gone by
	 * then, which the exists check covers.
	 */
	@Override
	public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
		final NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
		if (nodeService.exists(attachmentNodeRef)) {
			final NodeRef parentNodeRef = nodeService.getPrimaryParent(attachmentNodeRef).getParentRef();
			QName type = nodeService.getType(parentNodeRef);
			final List<ChildAssociationRef> assRefs = nodeService.getChildAssocs(parentNodeRef);
			// Only unlinks the document when its primary parent is a plain folder, which is the
			// attachment folder made in onCreateNode. Documents kept elsewhere are left where they
			// are. Only a secondary link is removed: removing the primary one would delete the
			// document, which RemoveAttachment does once nothing references it.
			if (!(assRefs.isEmpty()) && type.equals(ContentModel.TYPE_FOLDER)) {
				for (final ChildAssociationRef assRef : assRefs) {
					if (assRef.getChildRef().equals(attachmentNodeRef) && !assRef.isPrimary()) {
						// Runs as system so the unlink does not depend on the current user's
						// rights on the attachment folder.
						AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
							@Override
							public Void doWork() throws Exception {
								nodeService.removeChild(parentNodeRef, assRef.getChildRef());
								return null;
							}
						});
					}

				}
			}
		}
	}

	public void setDatalistIDService(DatalistIDService datalistIDService) {
		this.datalistIDService = datalistIDService;
	}

	public void setLyseActivityService(LyseActivityService lyseActivityService) {
		this.lyseActivityService = lyseActivityService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}
}
