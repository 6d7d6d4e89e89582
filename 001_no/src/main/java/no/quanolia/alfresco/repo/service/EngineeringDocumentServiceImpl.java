/*
 * Decides whether the calling user belongs to the civil, engineering or interface audience of a
 * list item, and sets explicit permissions on attachments to match. Site and association lookups
 * run as the system user, and group membership is always checked against the name captured from
 * the caller before the switch. Civil membership goes through the item's site to the project's
 * civil site and its contractor and company groups. Interface membership comes from the
 * authorities linked as interface reviewers, expanded into groups by ProjectService. The two
 * permission methods turn off inheritance on each attachment and grant site roles to the resolved
 * groups.
 */
package no.quanolia.alfresco.repo.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class EngineeringDocumentServiceImpl implements EngineeringDocumentService, InitializingBean {

	protected ProjectService projectService;
	protected SiteService siteService;
	protected NodeService nodeService;
	protected AuthorityService authorityService;
	protected PermissionService permissionService;

	/**
	 * Spring calls this once all setters have run; a missing collaborator fails bean creation
	 * instead of surfacing later as a NullPointerException.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		org.springframework.util.Assert.notNull(projectService, "inject ProjectService");
		org.springframework.util.Assert.notNull(siteService, "inject SiteService");
		org.springframework.util.Assert.notNull(nodeService, "inject NodeService");
		org.springframework.util.Assert.notNull(authorityService, "inject AuthorityService");
		org.springframework.util.Assert.notNull(permissionService, "inject PermissionService");
	}

	@Override
	public boolean isCivilUser(final NodeRef engListItem) {

		final String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

		Boolean civilUser = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

			@Override
			public Boolean doWork() throws Exception {

				// The item's site short name is handed to ProjectService to find the project's
				// civil site; the user needs to be in that site's contractor or company groups,
				// not in the item's own site.
				SiteInfo site = siteService.getSite(engListItem);

				SiteInfo civilSite = projectService.getCivilSiteForProject(site.getShortName());

				List<String> contractorGroups = projectService.getContractorGroups(civilSite.getShortName());
				List<String> companyGroups = projectService.getCompanyGroups(civilSite.getShortName());

				List<String> permissionGroups = new ArrayList<String>();
				permissionGroups.addAll(contractorGroups);
				permissionGroups.addAll(companyGroups);

				for (String group : permissionGroups) {

					// True on the first of the combined groups that is among the caller's
					// authorities; false when no group matches or both lists are empty.
					if (authorityService.getAuthoritiesForUser(currentUser).contains(group)) {

						return true;
					}
				}

				return false;

			}
		});

		return civilUser;
	}

	@Override
	public boolean isEngineeringUser(final NodeRef engListItem) {

		final String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

		// Only the site lookup runs as system; the membership check below runs with the caller's
		// own rights.
		SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {

			@Override
			public SiteInfo doWork() throws Exception {

				return siteService.getSite(engListItem);
			}
		});

		return siteService.isMember(site.getShortName(), currentUser);
	}

	@Override
	public boolean isInterfaceUser(final NodeRef engListItem) {

		final String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

		Boolean interfaceUser = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

			@Override
			public Boolean doWork() throws Exception {

				// Each interface-reviewer target is an authority node; its cm:authorityName is
				// expanded by ProjectService into a set of groups, and the caller qualifies on the
				// first group found among their authorities.
				List<AssociationRef> interfaceRevAssocs = nodeService.getTargetAssocs(engListItem, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);

				for (AssociationRef interfaceRevAssoc : interfaceRevAssocs) {

					NodeRef authorityNodeRef = interfaceRevAssoc.getTargetRef();
					String authorityName = (String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_NAME);
					Set<String> authorities = projectService.getAllGroups(authorityName);
					for (String authority : authorities) {

						if (authorityService.getAuthoritiesForUser(currentUser).contains(authority)) {

							return true;
						}
					}
				}

				return false;

			}
		});

		return interfaceUser;
	}

	@Override
	public void setInternalPermissionsOnAttachments(List<NodeRef> attachments) {

		for (NodeRef attachment : attachments) {

			// Explicit permissions are removed first and inheritance is then switched off, so
			// afterwards only the grants added below apply to the attachment.
			permissionService.deletePermissions(attachment);
			permissionService.setInheritParentPermissions(attachment, false);

			SiteInfo site = siteService.getSite(attachment);

			// Groups are taken from each attachment's own site, so attachments in different sites
			// get different groups; each group gets SiteContributor.
			List<String> companyGroups = projectService.getAllCompanyGroups(site.getShortName());

			for (String companyGroup : companyGroups) {

				permissionService.setPermission(attachment, companyGroup, SiteModel.SITE_CONTRIBUTOR, true);
			}
		}

	}

	@Override
	public void setInterfacePermissionsOnAttachments(final NodeRef relatedDataListItem, List<NodeRef> attachments) {

		String shortName = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {

			@Override
			public String doWork() throws Exception {

				return siteService.getSite(relatedDataListItem).getShortName();
			}
		});

		for (NodeRef attachment : attachments) {

			// Unlike the internal variant, existing explicit permissions are kept; only
			// inheritance is switched off before the consumer grants are added.
			permissionService.setInheritParentPermissions(attachment, false);

			String siteGroup = siteService.getSiteGroup(shortName);
			// false asks for directly contained groups only, so each immediate sub-group of the
			// site group gets SiteConsumer, but groups nested deeper are not granted one by one.
			Set<String> groupsInsideContainerGroup = authorityService.getContainedAuthorities(AuthorityType.GROUP, siteGroup, false);

			for (String group : groupsInsideContainerGroup) {

				permissionService.setPermission(attachment, group, SiteModel.SITE_CONSUMER, true);
			}

			List<AssociationRef> interfaceRevAssocs = nodeService.getTargetAssocs(relatedDataListItem, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);

			for (AssociationRef interfaceRevAssoc : interfaceRevAssocs) {

				NodeRef authorityNodeRef = interfaceRevAssoc.getTargetRef();
				String authorityName = (String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_NAME);
				Set<String> authorities = projectService.getAllGroups(authorityName);
				// The reviewer groups from each interface-reviewer association also get
				// SiteConsumer through ProjectService, letting interface reviewers read the
				// attachment.
				projectService.setPermissions(attachment, authorities, SiteModel.SITE_CONSUMER, true);
			}
		}
	}

	/**
	 * Uses the caller's own permissions: true if at least one target of the association can be
	 * read, false when there are no targets or none are readable.
	 */
	@Override
	public boolean hasReadableTargetAssocs(NodeRef nodeRef, QName targetAssocQName) {

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, targetAssocQName);
		for (AssociationRef targetAssoc : targetAssocs) {

			if (permissionService.hasPermission(targetAssoc.getTargetRef(), "Read") == AccessStatus.ALLOWED) {

				return true;
			}
		}

		return false;
	}

	public void setProjectService(ProjectService projectService) {

		this.projectService = projectService;
	}

	public void setNodeService(NodeService nodeService) {

		this.nodeService = nodeService;
	}

	public void setAuthorityService(AuthorityService authorityService) {

		this.authorityService = authorityService;
	}

	public void setSiteService(SiteService siteService) {

		this.siteService = siteService;
	}

	public void setPermissionService(PermissionService permissionService) {

		this.permissionService = permissionService;
	}
}
