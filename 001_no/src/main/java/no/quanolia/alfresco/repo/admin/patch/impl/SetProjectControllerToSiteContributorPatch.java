/*
 * Moves the project controller group of each contractor-project site from the collaborator role to
 * the contributor role. doPatch lists every node directly under the sites folder and skips those
 * whose site preset is not contractor-project. For the rest it looks up the site membership of the
 * SiteProjectController role group. When that group is a member as SiteCollaborator, it is added
 * to the site's SiteContributor group, removed from the SiteCollaborator group, and counted; a
 * missing group is only logged.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class SetProjectControllerToSiteContributorPatch extends AbstractPatch {
	
	private static final String MSG_SUCCESS = "patch.setProjectControllerToSiteContributorPatch.result";
	
	private static final Log	LOGGER = LogFactory.getLog(SetProjectControllerToSiteContributorPatch.class);
	
	private SiteService siteService;
	private AuthorityService authorityService;

	@Override
	protected String applyInternal() throws Exception {
		int groupsChanged = 0;
		
		// doPatch adds to the value passed in and returns the total, which here starts from zero.
		groupsChanged = doPatch(groupsChanged);
		
		return I18NUtil.getMessage(MSG_SUCCESS, groupsChanged);
	}
	
	public int doPatch(int groupsChanged) {
		List<NodeRef> res = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), "/app:company_home/st:sites/*", null, namespaceService, false);
		
		for (NodeRef site:res) {
			// The preset is compared constant-first, so a site node without a preset is simply
			// skipped.
			if (!"contractor-project".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET)) ) {
				continue;
			}
			String siteShortName = siteService.getSiteShortName(site);
			String group = siteService.getSiteRoleGroup(siteShortName, "SiteProjectController");
			if (authorityService.authorityExists(group)) {
				SiteMemberInfo projectController = siteService.getMembersRoleInfo(siteShortName, group);
				
				// Null means the group is not a site member; members with any role other than
				// SiteCollaborator are left unchanged and not counted.
				if (projectController != null
						&& "SiteCollaborator".equals(projectController.getMemberRole())) {
					authorityService.addAuthority(siteService.getSiteRoleGroup(siteShortName, "SiteContributor"), projectController.getMemberName());
					authorityService.removeAuthority(siteService.getSiteRoleGroup(siteShortName, "SiteCollaborator"), projectController.getMemberName());
					groupsChanged++;
				} 
			} else {
				LOGGER.warn(String.format("Group %s did not exist!", group));
			}
		}
		
		return groupsChanged;
	}
	
	/**
	 * @param siteService	the siteService to set
	 */
	public void setSiteService(SiteService siteService)
	{
		this.siteService = siteService;
	}
	
	/**
	 * @param authorityService	the authorityService to set
	 */
	public void setAuthorityService(AuthorityService authorityService)
	{
		this.authorityService = authorityService;
	}
}
