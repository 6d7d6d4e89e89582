/*
 * Decides whether the current user may lock or unlock a data list item, and applies a read-only
 * lock that also covers the item's attachments. canLock and canUnlock combine the node's type,
 * admin authority, the user's site role and site group membership from ProjectService. lock and
 * unlock call them first and throw NoLockPermission or NoUnlockPermission when access is denied,
 * but civil measured quantity items skip that check. Locking handles the attachment folder tree
 * and content-typed association targets before the item itself, and unlocking reverses that and
 * then posts a comment. The types list is filled only in afterPropertiesSet, so canLock returns
 * false for every node until Spring has called it.
 */
package no.quanolia.alfresco.repo.service;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class LyseLockService implements InitializingBean {
	private Logger log = Logger.getLogger(LyseLockService.class);
	private OwnableService ownableService;
	private ProjectService projectService;
	private AuthorityService authorityService;
	private LyseCommentService lyseCommentService;
	private PersonService personService;
	private SiteService siteService;
	private LockService lockService;
	private NodeService nodeService;
	private AuthenticationService authenticationService;
	/**
	 * Checked only with contains, so order and duplicates do not matter; the generic action list
	 * and civil measured quantity types are not added here.
	 */
	private List<QName> types = new ArrayList<QName>();

	@Override
	public void afterPropertiesSet() throws Exception {
		types.add(LyseDatalistModel.TYPE_NEC_LIST);
		types.add(LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL);
		types.add(LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
		types.add(LyseDatalistModel.TYPE_HSE_MEETING_LIST);
		types.add(LyseDatalistModel.TYPE_CIVIL_REPORTING);
		types.add(LyseDatalistModel.TYPE_MONTHLY_REPORT);
		types.add(LyseDatalistModel.TYPE_MEETING_MINUTES);
	}

	/**
	 * Once the type is allowed, admins and site managers get true. Other users get a type-specific
	 * rule: an HSE meeting list they already hold the lock on is refused; generic document lists
	 * go through genericDocPermissions; NEC lists, civil reporting, monthly reports and meeting
	 * minutes need certain site role groups; any other allowed type needs the user to own the
	 * node.
	 */
	public boolean canLock(final NodeRef nodeRef) {
		if (!types.contains(nodeService.getType(nodeRef))) {
			// types not allowed for lock
			return false;
		}

		// The site is resolved as system, so the lookup does not depend on the current user's read
		// access to the site node.
		final SiteInfo siteInfo = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(nodeRef);
			}
		});
		final String shortName = siteInfo.getShortName();
		// Admins and site managers skip every type rule inside this block and reach the final
		// return true.
		if (!authorityService.hasAdminAuthority() && !"SiteManager".equals(siteService.getMembersRole(shortName, authenticationService.getCurrentUserName()))) {

			// canUnlock also requires canLock, so this rule also stops a non-manager lock holder
			// from unlocking an HSE meeting list through the lock-owner path.
			if (lockService.getLockStatus(nodeRef) == LockStatus.LOCK_OWNER && LyseDatalistModel.TYPE_HSE_MEETING_LIST.equals(nodeService.getType(nodeRef))) {
				return false;
			}

			if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(nodeService.getType(nodeRef))) {
				return genericDocPermissions(nodeRef, shortName);
			}

			if (LyseDatalistModel.TYPE_NEC_LIST.equals(nodeService.getType(nodeRef))) {
				List<String> necGroups = new ArrayList<String>();
				// Groups from three roles are merged into one list, and a single membership check
				// is made on it.
				necGroups.addAll(projectService.getSiteGroups(shortName, "SiteCompanyRep"));
				necGroups.addAll(projectService.getSiteGroups(shortName, "SiteHSECompanySafetyCoordinator"));
				necGroups.addAll(projectService.getSiteGroups(shortName, "SiteHSECompanyEnv"));
				return projectService.isSiteGroupMember(necGroups);
			}

			if (LyseDatalistModel.TYPE_CIVIL_REPORTING.equals(nodeService.getType(nodeRef)) ||
					LyseDatalistModel.TYPE_MONTHLY_REPORT.equals(nodeService.getType(nodeRef))) {
				return projectService.isSiteGroupMember(projectService.getSiteGroups(shortName, "SiteCompanyRep"));
			}

			// Captured before entering the system block and passed in explicitly, so the
			// membership check is made for the real user and not for the system identity the block
			// runs as.
			final String fullyAuthenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();

			if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(nodeService.getType(nodeRef))) {
				return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
					@Override
					public Boolean doWork() throws Exception {
						List<String> grps = new ArrayList<String>();
						grps.addAll(projectService.getSiteGroups(shortName, "SiteCompanyRep"));
						return projectService.isSiteGroupMember(grps, fullyAuthenticatedUser);
					}
				});
			}

			// Reached by the remaining allowed types, such as civil quality control, and by HSE
			// meeting lists this user has not locked; only the node's owner passes.
			return ownableService.getOwner(nodeRef).equals(AuthenticationUtil.getFullyAuthenticatedUser());
		}
		return true;
	}

	/**
	 * Members of the company rep group pass outright. Otherwise the site preset decides. On a
	 * contractor-project site, the groups checked depend on whether the node's owner is a company
	 * user, a contractor user or both, and an owner who is neither leaves the list empty for the
	 * final check. On a ps-site, only the PS project manager groups count. Any other preset
	 * denies.
	 */
	private boolean genericDocPermissions(NodeRef nodeRef, String shortName) {
		String sitePreset = (String) nodeService.getProperty(siteService.getSite(nodeRef).getNodeRef(), SiteModel.PROP_SITE_PRESET);
		if (projectService.isSiteGroupMember(projectService.getCompanyRepGroup(shortName))) {
			return true;
		}
		if ("contractor-project".equals(sitePreset)) {
			// Example: an owner who is both a company and a contractor user adds both the company
			// rep and contractor rep groups to the list.
			boolean isCompany = projectService.isCompanyUser(ownableService.getOwner(nodeRef), shortName);
			boolean isContractor = projectService.isContractorUser(ownableService.getOwner(nodeRef), shortName);
			List<String> epcGroups = new ArrayList<String>();
			if (isCompany) {
				epcGroups.addAll(projectService.getSiteGroups(shortName, "SiteCompanyRep"));
			}
			if (isContractor) {
				epcGroups.addAll(projectService.getSiteGroups(shortName, "SiteContractorRep"));
			}
			return projectService.isSiteGroupMember(epcGroups);
		}
		if ("ps-site".equals(sitePreset)) {
			List<String> genericGroups = new ArrayList<String>();
			genericGroups.addAll(projectService.getSiteGroups(shortName, "SitePSProjectManager"));
			return projectService.isSiteGroupMember(genericGroups);
		}
		return false;
	}

	/**
	 * Generic action lists are always refused, and generic document lists are accepted whenever
	 * genericDocPermissions accepts them. Otherwise the user must hold the lock, be an admin or be
	 * a site manager, must also pass canLock, and the node must not be a civil measured quantity
	 * and must actually carry a lock.
	 */
	public boolean canUnlock(final NodeRef nodeRef) {
		SiteInfo siteInfo = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(nodeRef);
			}
		});
		String shortName = siteInfo.getShortName();

		// Generic action lists can never be unlocked; some roles may always unlock generic documents.
		if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(nodeService.getType(nodeRef))) {
			return false;
		}
		if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(nodeService.getType(nodeRef))) {
			if (genericDocPermissions(nodeRef, shortName)) {
				return true;
			}
		}

		// This expression is always false for civil measured quantities; unlock lets them through
		// with its own type check instead.
		return (lockService.getLockStatus(nodeRef) == LockStatus.LOCK_OWNER
				|| authorityService.hasAdminAuthority()
				|| "SiteManager".equals(siteService.getMembersRole(siteService.getSiteShortName(nodeRef), authenticationService.getCurrentUserName())))
				&& canLock(nodeRef)
				&& !LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(nodeService.getType(nodeRef))
				&& lockService.getLockType(nodeRef) != null;
	}

	/**
	 * Builds the text from the fully authenticated user's names, and a null name part becomes an
	 * empty string; for example, a missing first name, last name Berg and operation locked give
	 * "User  Berg locked this item." with two spaces.
	 */
	public void comment(NodeRef nodeRef, String operation) {
		// The inner call maps the user name to the person node, and the outer call reads that
		// node's name details.
		PersonService.PersonInfo person = personService.getPerson(personService.getPerson(AuthenticationUtil.getFullyAuthenticatedUser()));
		lyseCommentService.postComment(new PostCommentParameter(nodeRef, String.format("User %s %s %s this item.",
				person.getFirstName() == null ? "" : person.getFirstName(),
				person.getLastName() == null ? "" : person.getLastName(),
				operation)));
	}

	/**
	 * Will fetch the attachment folder associated with the given node if there is any.
	 * 
	 * @param ref
	 *            the source node
	 * @return the attachment folder associated with the source if it exists, otherwise <code>null</code>.
	 */
	@Nullable
	public NodeRef getAttachmentFolder(NodeRef ref) {
		List<AssociationRef> list = nodeService.getTargetAssocs(ref, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		// Exactly one target is required; zero targets or several targets both give null.
		if (list.size() == 1) {
			return list.get(0).getTargetRef();
		}
		return null;
	}

	/**
	 * A node that is already locked is left as it is and a warning is logged, so locking a partly
	 * locked tree goes on. A failing comment is only logged and does not undo the lock.
	 */
	private void lockIt(final NodeRef nodeRef, boolean shouldComment) {
		if (lockService.getLockType(nodeRef) == null) {
			lockService.lock(nodeRef, LockType.READ_ONLY_LOCK);
			try {
				if (shouldComment) {
					comment(nodeRef, "locked");
				}
			} catch (Exception e1) {
				log.warn("Failed to make a comment when locking item: " + nodeRef, e1);
			}
		} else {
			log.warn("Trying to lock already locked node. " + nodeRef);
		}
	}

	/**
	 * Deeply fetch the folder and everything contained below it.
	 * 
	 * @param folder
	 *            the folder to lookup.
	 * @return the folder itself followed by all nodes contained below it
	 */
	private List<NodeRef> getAttachments(NodeRef folder) {
		// Pre-order walk over cm:contains children, where each folder comes before its
		// descendants; for example, folder F whose children come back as file a then subfolder S
		// holding b gives [F, a, S, b].
		List<NodeRef> list = new ArrayList<NodeRef>();
		list.add(folder);
		for (ChildAssociationRef ref : nodeService.getChildAssocs(folder, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL)) {
			list.addAll(getAttachments(ref.getChildRef()));
		}

		return list;
	}

	/**
	 * The permission check comes first, so a denial throws before anything is locked. Attachments
	 * are locked before the item, and only the item itself may get a comment.
	 */
	public void lock(NodeRef nodeRef, boolean shouldCommentOnItem) throws NoLockPermission {
		if (canLock(nodeRef) || LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(nodeService.getType(nodeRef))) {
			NodeRef attachmentFolder = getAttachmentFolder(nodeRef);
			if (attachmentFolder != null) {
				for (NodeRef ref : getAttachments(attachmentFolder)) {
					lockIt(ref, false);
				}
			}

			// Every peer association of any type is scanned; the type test is an exact match on
			// cm:content, so subtypes are skipped too.
			List<AssociationRef> attachments = nodeService.getTargetAssocs(nodeRef, RegexQNamePattern.MATCH_ALL);
			for (AssociationRef attachment : attachments) {
				if (!ContentModel.TYPE_CONTENT.equals(nodeService.getType(attachment.getTargetRef()))) {
					// only plain content targets are locked
					continue;
				}
				lockIt(attachment.getTargetRef(), false);
			}

			lockIt(nodeRef, shouldCommentOnItem);
		} else {
			throw new NoLockPermission("Permission denied when trying to lock node: " + nodeRef);
		}
	}

	public void lock(NodeRef nodeRef) throws NoLockPermission {
		lock(nodeRef, false);
	}

	/**
	 * Works only when the item itself is locked. The attachment folder tree is unlocked only if
	 * the folder node carries a lock, and each content target only if it is locked. Unlike lock,
	 * it always comments, and an exception from comment is not caught here.
	 */
	public void unlock(NodeRef nodeRef) {
		if (canUnlock(nodeRef) || LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(nodeService.getType(nodeRef))) {
			if (lockService.getLockType(nodeRef) != null) {
				NodeRef attachmentFolder = getAttachmentFolder(nodeRef);
				if (attachmentFolder != null && lockService.getLockType(attachmentFolder) != null) {
					for (NodeRef ref : getAttachments(attachmentFolder)) {
						lockService.unlock(ref);
					}
				}
				for (AssociationRef attachment : nodeService.getTargetAssocs(nodeRef, RegexQNamePattern.MATCH_ALL)) {
					if (ContentModel.TYPE_CONTENT.equals(nodeService.getType(attachment.getTargetRef()))
							&& lockService.getLockType(attachment.getTargetRef()) != null) {
						lockService.unlock(attachment.getTargetRef());
					}
				}
				lockService.unlock(nodeRef);
				comment(nodeRef, "unlocked");
			} else {
				log.warn("Could not unlock node because it was not locked " + nodeRef);
			}
		} else {
			// Unchecked like NoLockPermission, so callers are not forced to handle it.
			throw new NoUnlockPermission("No permission to unlock node: " + nodeRef);
		}
	}

	/**
	 * An inner, non-static class, so creating one needs an enclosing LyseLockService instance.
	 */
	public class NoLockPermission extends AlfrescoRuntimeException {
		public NoLockPermission(String msgId) {
			super(msgId);
		}
	}

	public class NoUnlockPermission extends AlfrescoRuntimeException {
		public NoUnlockPermission(String msgId) {
			super(msgId);
		}
	}

	public void setOwnableService(OwnableService ownableService) {
		this.ownableService = ownableService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setLockService(LockService lockService) {
		this.lockService = lockService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

}
