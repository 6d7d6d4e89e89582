/*
 * Mirrors owner permissions onto items of the MCC various-documents list and their attachments.
 * The owner association's target carries an authority name, and that authority gets
 * SiteCollaborator on the item and on every attached node. When an attachment is linked,
 * SiteCollaborator goes to each current owner; unlinking an owner or an attachment deletes the
 * same entries. All four handlers are bound at commit and run as system.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class MCCVariousDocumentsPolicy extends AbstractPolicy implements NodeServicePolicies.OnDeleteAssociationPolicy,
		NodeServicePolicies.OnCreateAssociationPolicy {

	/**
	 * Keeps repeated afterPropertiesSet calls from binding the same behaviours twice.
	 */
	private boolean isInitialized = false;
	private final static Logger LOGGER = Logger.getLogger(MCCVariousDocumentsPolicy.class);

	@Override
	public void afterPropertiesSet() throws Exception {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Entered afterPropertiesSet");
		if (!isInitialized) {
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST, LyseModel.ASSOC_VD_OWNER,
					new JavaBehaviour(this, "onDeleteOwnerAssociation",
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST, LyseModel.ASSOC_VD_OWNER,
					new JavaBehaviour(this, "onCreateOwnerAssociation",
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
					new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
					new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

			isInitialized = true;
		}
	}

	/**
	 * Grants the new owner's authority SiteCollaborator on the item, then on each node already
	 * attached to it. An owner node without an authority name throws AlfrescoRuntimeException
	 * rather than being skipped, so the notification fails.
	 */
	public void onCreateOwnerAssociation(final AssociationRef nodeAssocRef) {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				NodeRef variousDocument = nodeAssocRef.getSourceRef();
				String authority = (String) nodeService.getProperty(nodeAssocRef.getTargetRef(),
						ContentModel.PROP_AUTHORITY_NAME);

				if (authority != null) {
					permissionService.setPermission(variousDocument, authority, "SiteCollaborator", true);
					List<AssociationRef> attachments = nodeService.getTargetAssocs(variousDocument,
							LyseDatalistModel.ASSOC_ATTACHMENTS);
					for (AssociationRef attachment : attachments) {
						NodeRef attachmentNodeRef = attachment.getTargetRef();
						permissionService.setPermission(attachmentNodeRef, authority, "SiteCollaborator", true);
					}
				} else {
					throw new AlfrescoRuntimeException(
							"MCCVariousDocumentsPolicy.onCreateOwnerAssociation: Could not set permission - authority doesn't exist");
				}
				return null;
			}
		});

	}

	/**
	 * Removes the owner's SiteCollaborator entry from the item and all its attachments. Unlike the
	 * create handler, a missing node or a missing authority name is skipped silently.
	 */
	public void onDeleteOwnerAssociation(final AssociationRef nodeAssocRef) {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				NodeRef variousDocument = nodeAssocRef.getSourceRef();
				NodeRef owner = nodeAssocRef.getTargetRef();
				if (nodeService.exists(variousDocument) && nodeService.exists(owner)) {
					String authority = (String) nodeService.getProperty(owner, ContentModel.PROP_AUTHORITY_NAME);
					if (authority != null) {
						permissionService.deletePermission(variousDocument, authority, "SiteCollaborator");
						List<AssociationRef> attachments = nodeService.getTargetAssocs(variousDocument,
								LyseDatalistModel.ASSOC_ATTACHMENTS);
						for (AssociationRef attachment : attachments) {
							NodeRef attachmentNodeRef = attachment.getTargetRef();
							permissionService.deletePermission(attachmentNodeRef, authority, "SiteCollaborator");
						}
					}
				}
				return null;
			}
		});

	}

	/**
	 * Fires when an attachment is linked to an item; every owner of the item gets SiteCollaborator
	 * on the new attachment, so with two owners the attachment gains two entries.
	 */
	@Override
	public void onCreateAssociation(final AssociationRef nodeAssocRef) {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				NodeRef variousDocument = nodeAssocRef.getSourceRef();
				NodeRef attachment = nodeAssocRef.getTargetRef();

				List<AssociationRef> vdOwners = nodeService
						.getTargetAssocs(variousDocument, LyseModel.ASSOC_VD_OWNER);
				for (AssociationRef vdOwner : vdOwners) {
					String authority = (String) nodeService.getProperty(vdOwner.getTargetRef(),
							ContentModel.PROP_AUTHORITY_NAME);
					permissionService.setPermission(attachment, authority, "SiteCollaborator", true);
				}
				return null;
			}
		});
	}

	/**
	 * Removes each current owner's SiteCollaborator entry from the detached node, provided both
	 * the item and the attachment still exist at commit.
	 */
	@Override
	public void onDeleteAssociation(final AssociationRef nodeAssocRef) {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				NodeRef variousDocument = nodeAssocRef.getSourceRef();
				NodeRef attachment = nodeAssocRef.getTargetRef();
				if (nodeService.exists(variousDocument) && nodeService.exists(attachment)) {
					List<AssociationRef> vdOwners = nodeService.getTargetAssocs(variousDocument, LyseModel.ASSOC_VD_OWNER);
					for (AssociationRef vdOwner : vdOwners) {
						String authority = (String) nodeService.getProperty(vdOwner.getTargetRef(),
								ContentModel.PROP_AUTHORITY_NAME);
						permissionService.deletePermission(attachment, authority, "SiteCollaborator");
					}
				}
				return null;
			}
		});

	}

}
