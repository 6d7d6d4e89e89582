/*
 * Sets up and tears down generic document list items and their attachments through repository
 * behaviours bound once to the item type. onCreateNode, given a new item, adds the
 * child-attachable aspect, creates an Attachments folder, writes a hidden, locked plain-text
 * placeholder file into it, versions that file and links it to the item; in contractor-project
 * sites it then replaces inherited permissions on the item and placeholder with per-group grants.
 * Deletion is two-phase over a per-thread set: beforeDeleteNode records attachment targets
 * immediately, and onDeleteNode deletes them at commit. Attachment association changes go through
 * inherited helpers and a rule for unlinking documents from the attachment folder.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class GenericDocumentPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
		NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnCreateAssociationPolicy,
		NodeServicePolicies.BeforeDeleteAssociationPolicy, NodeServicePolicies.BeforeDeleteNodePolicy {
	private static final Logger LOGGER = Logger.getLogger(GenericDocumentPolicy.class);
	/**
	 * Static, so the bindings below are made at most once for the loaded class, however many
	 * instances Spring initialises.
	 */
	private static boolean isInitialized = false;
	private DatalistIDService datalistIDService;
	private LyseActivityService lyseActivityService;
	private SiteService siteService;
	private ProjectService projectService;
	private ContentService contentService;
	private VersionService versionService;
	private FileFolderService fileFolderService;
	private OwnableService ownableService;

	/**
	 * Per thread, carrying targets from beforeDeleteNode to onDeleteNode at commit. It is renewed
	 * at the first deletion of each transaction.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
	/**
	 * Marker bound to the current transaction; its absence tells beforeDeleteNode to start a new
	 * set for this transaction.
	 */
	private static final String KEY_NODES_TO_DELETE = GenericDocumentPolicy.class.getName() + ".nodesToDelete";

	public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "Generic-documents-{0}-attachments";

	@Override
	public void afterPropertiesSet() throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered afterPropertiesSet");
		}
		// Association create and remove plus onDeleteNode use TRANSACTION_COMMIT and run when the
		// transaction commits.
		if (!isInitialized) {
			isInitialized = true;

			policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
					new JavaBehaviour(this, NodeServicePolicies.OnCreateAssociationPolicy.QNAME.getLocalName(),
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
					new JavaBehaviour(this, NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME
							.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			// FIRST_EVENT runs beforeDeleteNode at once, while the item's attachment associations
			// can still be read.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, new JavaBehaviour(this, "beforeDeleteNode",
							Behaviour.NotificationFrequency.FIRST_EVENT));
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, new JavaBehaviour(this, "onDeleteNode",
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

		}
		// Checked on every call, outside the guard; a missing dependency stops start-up with
		// IllegalArgumentException.
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
		Assert.notNull(siteService, "You must provide an instance of SiteService.");
		Assert.notNull(projectService, "You must provide an instance of ProjectService.");
		Assert.notNull(contentService, "You must provide an instance of ContentService.");
		Assert.notNull(versionService, "You must provide an instance of VersionService.");
		Assert.notNull(fileFolderService, "You must provide an instance of FileFolderService.");
	}

	/**
	 * Called at commit for each attachments association created from an item; the move is done by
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
	 * Needs beforeDeleteNode to have filled nodesToDelete on this thread. The set is not emptied
	 * here, so with several items deleted in one transaction each call walks the whole set and the
	 * exists check skips nodes an earlier call removed.
	 */
	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
		// Delete the attachments collected before the node was deleted
		Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
		while (iterator.hasNext()) {
			NodeRef nodeRef = iterator.next();
			if (nodeService.exists(nodeRef)) {
				nodeService.deleteNode(nodeRef);
			}
		}
	}

	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// Replaced when the thread has no set or the transaction has no marker yet, so a reused
		// thread never carries targets from an earlier transaction into this one.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE) == null) {
			nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE, Boolean.TRUE);
		}
		// Collect attached documents for deletion
		List<AssociationRef> documents = nodeService
				.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Later deletions in the same transaction add to this set, and duplicates collapse:
		// attachments {a,b} and {b,c} give {a,b,c}.
		for (AssociationRef documentAssoc : documents) {
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}
		List<AssociationRef> folders = nodeService.getTargetAssocs(nodeRef,
				LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		// The linked attachment folders go to the inherited removeUndeletedAspectFromFolders and
		// are not queued for deletion.
		for (AssociationRef folder : folders) {
			removeUndeletedAspectFromFolders(folder.getTargetRef());
		}
		// Logged before removal, while the item can still be read.
		lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.generic-document-deleted",
				true);
	}

	/**
	 * Works in a fixed order: aspect, Attachments folder, placeholder file, its version,
	 * item-to-placeholder link, site permissions, and last the attachment-folder link.
	 */
	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {

		final NodeRef nodeRef = childAssocRef.getChildRef();

		// Add child-attachable aspect
		nodeService.addAspect(nodeRef, LyseDatalistModel.ASPECT_CHILD_ATTACHABLE, null);

		// Create attachment folder
		PropertyMap attachmentFolderProps = new PropertyMap();
		attachmentFolderProps.put(ContentModel.PROP_NAME, "Attachments");
		final NodeRef attachmentContainer = nodeService.createNode(nodeRef,
				LyseDatalistModel.ASSOC_CHILD_ATTACHMENTS,
				QName.createQName("http://ns.quanolia.no/model/datalist/1.0", "Attachments"),
				ContentModel.TYPE_FOLDER, attachmentFolderProps).getChildRef();

		// Create generic document place holder
		PropertyMap properties = new PropertyMap();
		// Requires the item to carry DatalistIDService.PROP_DATALISTITEM_ID already; a null value
		// fails the Integer unboxing with NullPointerException.
		int id = (Integer) nodeService.getProperty(childAssocRef.getChildRef(),
				DatalistIDService.PROP_DATALISTITEM_ID);

		// For id 42 the cm:name is 42-fileholder.txt, while the association name built below is
		// 42fileholder.txt, without the hyphen, in the content model namespace.
		properties.put(ContentModel.PROP_NAME, String.valueOf(id) + "-fileholder.txt");
		final NodeRef gdDocumentNodeRef = nodeService.createNode(attachmentContainer,
				ContentModel.ASSOC_CONTAINS,
				QName.createQName("http://www.alfresco.org/model/content/1.0",
						QName.createValidLocalName(String.valueOf(id) + "fileholder.txt")),
				ContentModel.TYPE_CONTENT, properties).getChildRef();

		// Create placeholder file for GD
		ContentWriter contentWriter = contentService
				.getWriter(gdDocumentNodeRef, ContentModel.PROP_CONTENT, true);
		// The writer comes from getWriter with update true, so putContent sets the placeholder's
		// content property; the text tells users how to replace it.
		contentWriter.setMimetype("text/plain");
		// After the write, the locked, generic-document-related and hidden aspects are added, and
		// only then is a MINOR version created, so the version is taken once they are in place.
		contentWriter
				.putContent("This is a placeholder file for a generic document. Use "
						+ "upload new revision in the Generic Document list to update the content");

		// Add LOCKED aspect
		nodeService.addAspect(gdDocumentNodeRef, LyseModel.ASPECT_LOCKED, null);
		// Add Generic_Document_Related aspect
		nodeService.addAspect(gdDocumentNodeRef, LyseModel.ASPECT_GENERIC_DOCUMENT_RELATED, null);
		// Add HIDDEN aspect
		nodeService.addAspect(gdDocumentNodeRef, ContentModel.ASPECT_HIDDEN, null);

		// create file holder version
		versionService.createVersion(gdDocumentNodeRef,
				Collections.singletonMap("versionType", (Serializable) VersionType.MINOR));

		// Associate to Generic document list
		nodeService.createAssociation(nodeRef, gdDocumentNodeRef, LyseModel.ASSOC_GENERIC_DOCUMENT);

		// Set permissions on the item and the document in contractor project sites
		String sitePreset = (String) nodeService.getProperty(siteService.getSite(nodeRef).getNodeRef(),
				SiteModel.PROP_SITE_PRESET);
		// Both lookups dereference the getSite result directly, so the item must lie inside a
		// site; the preset is read from the site node's SiteModel.PROP_SITE_PRESET.
		final String siteShortName = siteService.getSite(nodeRef).getShortName();

		// Only contractor-project sites get per-node permissions; elsewhere the item and
		// placeholder keep inheriting from their parents.
		if ("contractor-project".equals(sitePreset)) {
			// Runs as system so the permission changes do not depend on the creating user's
			// rights.
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {
					List<NodeRef> nodeRefsToSetPermission = new ArrayList<NodeRef>();
					nodeRefsToSetPermission.add(nodeRef);
					nodeRefsToSetPermission.add(gdDocumentNodeRef);

					// Disable inheritance for the nodes to handle the permissions individually
					for (NodeRef nodeRef : nodeRefsToSetPermission) {
						// Inheritance is cut on the item and the placeholder only; the attachment
						// folder keeps inheriting and gains two grants at the end.
						permissionService.setInheritParentPermissions(nodeRef, false);
					}

					// users with the base role is put in special cases.
					String ownerBaseGroup = null;
					// The owner read through ownableService decides which base group gets
					// SiteCollaborator on both nodes; if the owner counts as both company and
					// contractor user, both groups get it and ownerBaseGroup ends as the
					// contractor one.
					if (projectService.isCompanyUser(ownableService.getOwner(nodeRef), siteShortName)) {
						ownerBaseGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
						for (NodeRef nodeRef : nodeRefsToSetPermission) {
							permissionService.setPermission(nodeRef, ownerBaseGroup, "SiteCollaborator", true);
						}
					}
					if (projectService.isContractorUser(ownableService.getOwner(nodeRef), siteShortName)) {
						ownerBaseGroup = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
						for (NodeRef nodeRef : nodeRefsToSetPermission) {
							permissionService.setPermission(nodeRef, ownerBaseGroup, "SiteCollaborator", true);
						}
					}

					// Standard permissions
					List<String> allGroups = new ArrayList<String>();
					// Collects the project service's contractor and company group lists, the two
					// Obs groups and three named site role groups.
					allGroups.addAll(projectService.getContractorGroups(siteShortName));
					allGroups.addAll(projectService.getCompanyGroups(siteShortName));
					allGroups.add(projectService.getContractorObsGroup(siteShortName));
					allGroups.add(projectService.getCompanyObsGroup(siteShortName));
					allGroups.add(siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
					allGroups.add(siteService.getSiteRoleGroup(siteShortName, "SiteProjectController"));
					allGroups.add(siteService.getSiteRoleGroup(siteShortName, "SiteUnosysAdministrator"));

					// Removes one occurrence of the owner's base group, if present, so it does not
					// also get SiteContributor; e.g. for a company owner the SiteCompanyBase group
					// keeps just SiteCollaborator. With no owner match ownerBaseGroup is null and
					// nothing is removed unless the list holds a null.
					allGroups.remove(ownerBaseGroup);
					for (String group : allGroups) {
						for (NodeRef nodeRef : nodeRefsToSetPermission) {
							// Every remaining group gets SiteContributor on both the item and the
							// placeholder.
							permissionService.setPermission(nodeRef, group, "SiteContributor", true);
						}
					}

					// Special permissions on attachmentContainer
					permissionService.setPermission(attachmentContainer,
							siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase"),
							"SiteCollaborator", true);
					// With the grant above, both base groups get SiteCollaborator on the
					// attachment folder whatever the owner's kind, on top of what the folder
					// inherits.
					permissionService.setPermission(attachmentContainer,
							siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"),
							"SiteCollaborator", true);
					return null;
				}
			});
		}
		// Associate attachment folder
		nodeService.createAssociation(nodeRef, attachmentContainer,
				LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
	}

	/**
	 * Called at commit for each removed attachments association; the exists check covers a target
	 * deleted before then.
	 */
	@Override
	public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
		final NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
		if (nodeService.exists(attachmentNodeRef)) {
			final NodeRef parentNodeRef = nodeService.getPrimaryParent(attachmentNodeRef).getParentRef();
			QName type = nodeService.getType(parentNodeRef);
			final List<ChildAssociationRef> assRefs = nodeService.getChildAssocs(parentNodeRef);
			// Only detaches the document from a plain-folder parent, which is the attachment
			// folder, and only a secondary link: removing the primary one would delete the
			// document, which RemoveAttachment does once nothing references it.
			if (!(assRefs.isEmpty()) && type.equals(ContentModel.TYPE_FOLDER)) {
				for (final ChildAssociationRef assRef : assRefs) {
					if (assRef.getChildRef().equals(attachmentNodeRef) && !assRef.isPrimary()) {
						// Runs as system so unlinking does not depend on the user's rights on the
						// attachment folder.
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

	public void setContentService(ContentService contentService) {
		this.contentService = contentService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public void setFileFolderService(FileFolderService fileFolderService) {
		this.fileFolderService = fileFolderService;
	}

	public void setOwnableService(OwnableService ownableService) {
		this.ownableService = ownableService;
	}

}
