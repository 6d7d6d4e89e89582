/*
 * Writes an audit comment on a data list item when an attachment leaves it, either because the
 * attachments or CDL-document association is removed or because an attached content node is
 * deleted. Both paths end in addAttachmentRemovedComment, which reads the current user's name,
 * posts the comment as the system user and then gives the comment the same set permissions as the
 * attachment. Behaviours are bound once per class load, guarded by a static flag shared by every
 * instance.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Posts a comment when an attachment is deleted from a data list item and replicates access permissions from the deleted attachment.
 * 
 */
public class LogAttachmentRemovalWithCommentPolicy extends AbstractPolicy
		implements NodeServicePolicies.BeforeDeleteAssociationPolicy, NodeServicePolicies.BeforeDeleteNodePolicy {

	private final static Logger	logger						= Logger.getLogger(LogAttachmentRemovalWithCommentPolicy.class);

	/**
	 * Shared by all instances, so only the first afterPropertiesSet call binds the behaviours and
	 * later instances bind nothing.
	 */
	private static boolean		isInitialized				= false;

	protected LyseCommentService		lyseCommentService;

	protected PersonService		personService;

	@Override
	public void afterPropertiesSet() throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered afterPropertiesSet"); // NOI18N
		}
		if (!isInitialized) {

			// TRANSACTION_COMMIT defers the call to transaction commit instead of running it at
			// the moment the association is removed.
			policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
					DataListModel.TYPE_DATALIST_ITEM, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this,
							"beforeDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

			policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
					DataListModel.TYPE_DATALIST_ITEM, LyseModel.ASSOC_CDL_DOCUMENT, new JavaBehaviour(this,
							"beforeDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

			// FIRST_EVENT runs the behaviour as soon as the content node's deletion starts, while
			// its incoming associations can still be read.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
					ContentModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode",
							Behaviour.NotificationFrequency.FIRST_EVENT));

			isInitialized = true;
		}
	}

	public void beforeDeleteNode(NodeRef nodeRef) {

		// Finds the data list items that reference this content node through the attachments
		// association.
		List<AssociationRef> refs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// A comment is written only when exactly one item refers to the node; zero or several
		// referring items produce no comment.
		if (refs.size() == 1) {
			addAttachmentRemovedComment(refs.get(0));
		}
	}

	/**
	 * Replicate the permissions on the deleted attachment (attachment) to the created comment (commentRef). Will clear all permissions on the comment before copying,
	 * 
	 * @param commentRef
	 *            Reference to the posted comment
	 * @param attachment
	 *            Reference to the deleted attachment
	 */
	private void replicatePermissions(NodeRef commentRef, NodeRef attachment) {
		// Inheritance is switched off first so the comment carries only the entries copied below.
		permissionService.setInheritParentPermissions(commentRef, false);
		// Clears any entries already set on the new comment before the copy.
		for (AccessPermission ap : permissionService.getAllSetPermissions(commentRef)) {
			permissionService.clearPermission(commentRef, ap.getAuthority());
		}

		Set<AccessPermission> attachmentPermissions = permissionService.getAllSetPermissions(attachment);
		// With nothing to copy, the comment would be left with no entries at all, so inheritance
		// is switched back on instead.
		if (attachmentPermissions.isEmpty()) {
			permissionService.setInheritParentPermissions(commentRef, true);
			logger.warn("Did not find any set permissions on deleted attachment. Setting inherit to true on comment." + commentRef);
		} else {
			for (AccessPermission ap : attachmentPermissions) {
				// Every copied entry keeps the allow or deny status of the attachment's entry.
				permissionService.setPermission(commentRef, ap.getAuthority(), ap.getPermission(),
						ap.getAccessStatus() == AccessStatus.ALLOWED);
			}
		}
	}

	private void addAttachmentRemovedComment(AssociationRef nodeAssocRef) {

		// Retrieve the data list item.
		final NodeRef datalistItem = nodeAssocRef.getSourceRef();

		final NodeRef attachment = nodeAssocRef.getTargetRef();

		// Read before the switch to the system user, so the comment names the person who removed
		// the attachment.
		String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

		NodeRef currentUserNodeRef = personService.getPerson(currentUser);

		Map<QName, Serializable> properties = nodeService.getProperties(currentUserNodeRef);

		// Joins first and last name with a space, for example "Ola" and "Nordmann" give "Ola
		// Nordmann".
		final String userFullName = properties.get(ContentModel.PROP_FIRSTNAME) + " "
				+ properties.get(ContentModel.PROP_LASTNAME);

		// Skips the comment when either node is already gone or the item carries the
		// pending-delete aspect, so deleting a whole item does not log each of its attachments.
		if (this.nodeService.exists(attachment) && nodeService.exists(datalistItem)
				&& !this.nodeService.hasAspect(datalistItem, ContentModel.ASPECT_PENDING_DELETE)) {

			// The name is read here, outside the system block, and captured by the inner class as
			// a final local.
			final String attachmentName = (String) nodeService.getProperty(attachment, ContentModel.PROP_NAME);

			/*
			 * Post the comment as the system user.
			 */
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {
					String oldUser = null;
					try {
						// Remembers the user in effect inside runAsSystem so it can be restored in
						// the finally block.
						oldUser = AuthenticationUtil.getFullyAuthenticatedUser();
						AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getSystemUserName());

						// Builds text such as "Ola Nordmann deleted attachment report.pdf" with
						// the EXTERNAL restriction's string form.
						PostCommentParameter postCommentParameter = new PostCommentParameter(datalistItem, null, userFullName
								+ " deleted attachment " + attachmentName, CommentRestriction.EXTERNAL.toString(), null);
						NodeRef commentRef = lyseCommentService
								.postCommentWithHeader(postCommentParameter);
						
						// Runs inside the system block, so permission changes on the comment are
						// made as the system user.
						replicatePermissions(commentRef, attachment);
					} finally {
						// The previous user is restored only when one was recorded and it is not
						// already the system user.
						if (oldUser != null && !oldUser.equals(AuthenticationUtil.getSystemUserName())) {
							AuthenticationUtil.setFullyAuthenticatedUser(oldUser);
						}
					}
					return null;
				}
			});
		}
	}

	/**
	 * Association-removal entry point bound in afterPropertiesSet; the association ref supplies
	 * the item as source and the attachment as target.
	 */
	public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
		addAttachmentRemovedComment(nodeAssocRef);
	}

	/**
	 * @param lyseCommentService
	 *            the lyseCommentService to set
	 */
	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

	/**
	 * @param personService
	 *            the personService to set
	 */
	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

}
