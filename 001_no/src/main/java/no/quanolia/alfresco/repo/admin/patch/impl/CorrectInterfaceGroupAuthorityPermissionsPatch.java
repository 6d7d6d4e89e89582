package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * This patch makes sure the Interface Company Rep and Interface Company Accommodation groups have Contributor access
 * instead of Manager in interface sites
 * 
 */
public class CorrectInterfaceGroupAuthorityPermissionsPatch extends AbstractPatch {
	private final static String MSG_SUCCESS = "patch.correctInterfaceGroupAuthorityPermissionsPatch.result";
	
	private SiteService siteService;
	private AuthorityService authorityService;

	@Override
	protected String applyInternal() throws Exception {
		int groupsChanged = 0;
		// doPatch adds to the count it is given, so starting at 0 makes the result the number of
		// members moved in this run.
		groupsChanged = doPatch(groupsChanged);
		
		return I18NUtil.getMessage(MSG_SUCCESS, groupsChanged);
	}

	/**
	 * If the interface group entries have manager permissions: Add them to the contributor group and remove from manager group
	 * @param groupsChanged number of groups changed so far
	 * @return the given count plus the number of groups changed by this call
	 */
	public int doPatch(int groupsChanged) {
		// Selects every direct child of the sites folder in the workspace store, whatever its
		// type; the preset check below filters them.
		List<NodeRef> res = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
				"/app:company_home/st:sites/*", null, namespaceService, false);
		for(NodeRef site : res) {
			// Sites whose preset is not exactly "interface-site", including those with no preset,
			// are skipped.
			if(!"interface-site".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET))) continue;
			
			String siteShortName = siteService.getSiteShortName(site);
			SiteMemberInfo companyAccommodation = siteService.getMembersRoleInfo(siteShortName, siteService.getSiteRoleGroup(siteShortName, "InterfaceCompanyAccommodationGroups"));
			if(companyAccommodation != null) {
				// Only a SiteManager entry is moved; a member already in any other role is left as
				// is and not counted.
				if("SiteManager".equals(companyAccommodation.getMemberRole())) {
					// Add before remove, so the member keeps some site role at every step;
					// swapping the two calls would leave a gap with no access.
					authorityService.addAuthority(siteService.getSiteRoleGroup(siteShortName, "SiteContributor"), companyAccommodation.getMemberName());
					authorityService.removeAuthority(siteService.getSiteRoleGroup(siteShortName, "SiteManager"), companyAccommodation.getMemberName());
					// Counts one per moved member, so two interface groups in one site add 2.
					groupsChanged++;
				}
			}
			
			// Same move as above for the company rep role group; the two checks are independent,
			// so either, both or neither may change per site.
			SiteMemberInfo companyRep = siteService.getMembersRoleInfo(siteShortName, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
			if(companyRep != null) {
				if("SiteManager".equals(companyRep.getMemberRole())) {
					authorityService.addAuthority(siteService.getSiteRoleGroup(siteShortName, "SiteContributor"), companyRep.getMemberName());
					authorityService.removeAuthority(siteService.getSiteRoleGroup(siteShortName, "SiteManager"), companyRep.getMemberName());
					groupsChanged++;
				}
			}
		}
		
		return groupsChanged;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
}
