/*
 * Renames site role groups to title-based display names for four site presets and adds or regroups
 * related groups. Every node directly under the sites folder is visited and its preset property
 * decides which block runs; the four checks compare against one value, so at most one block runs
 * per site. In each block the role group names are fetched first, then renameOrCreateGroup either
 * sets a new display name or creates the missing group through ProjectService, and Spring's Assert
 * then checks that each display name ends with the expected suffix. HSE and MCC sites also have
 * member groups removed from a container group and EPC groups added. Fixed per-preset counts of
 * groups and sites go into the result message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

public class ChangeSiteGroupsPatch extends AbstractPatch {

	/**
	 * I18N key taking two arguments: groups changed first, sites changed second.
	 */
	private final static String MSG_SUCCESS = "patch.changeSiteGroupsPatch.result";
	private static final Log LOGGER = LogFactory.getLog(ChangeSiteGroupsPatch.class);

	private SiteService siteService;
	private AuthorityService authorityService;
	private ProjectService projectService;

	@SuppressWarnings("deprecation")
	@Override
	protected String applyInternal() throws Exception {

		/* First get all sites */

		int sitesChanged = 0;
		int groupsChanged = 0;

		List<NodeRef> res = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), "/app:company_home/st:sites/*", null, namespaceService, false);
		for (NodeRef site : res) {
			String siteShortName = siteService.getSiteShortName(site);

			// Interface sites
			if ("interface-site".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET))) {
				// Role group names are resolved from the short name before any rename, and a
				// rename changes only the display name, so these names still point at the same
				// groups when the asserts below run.
				String contractorAccommodation = siteService.getSiteRoleGroup(siteShortName, "InterfaceContractorAccommodationGroups");
				String companyAccommodation = siteService.getSiteRoleGroup(siteShortName, "InterfaceCompanyAccommodationGroups");
				String interfaceContractors = siteService.getSiteRoleGroup(siteShortName, "siteInterfaceContractors");

				// Display name is the site title plus a suffix, e.g. title "North Pier" gives
				// "North Pier Contractor Accommodation"; the last argument is the site role used
				// only if the group has to be created.
				renameOrCreateGroup(siteShortName, "InterfaceContractorAccommodationGroups", siteService.getSite(site).getTitle() + " Contractor Accommodation", "SiteContributor");
				renameOrCreateGroup(siteShortName, "InterfaceCompanyAccommodationGroups", siteService.getSite(site).getTitle() + " Company Accommodation", "SiteManager");
				renameOrCreateGroup(siteShortName, "siteInterfaceContractors", siteService.getSite(site).getTitle() + " Interface Contractors", "SiteContributor");

				// Assert.isTrue throws IllegalArgumentException when false, so a display name
				// without the expected suffix stops the patch run.
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(companyAccommodation), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Company Accommodation"));
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(contractorAccommodation), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Contractor Accommodation"));
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(interfaceContractors), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Interface Contractors"));

				// Fixed counts per preset: +3 groups and +1 site for each interface site,
				// whichever of the groups were renamed or created.
				groupsChanged += 3;
				sitesChanged++;
			}

			// HSE sites
			if ("hse-site".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET))) {
				String companySafetyCoordinator = siteService.getSiteRoleGroup(siteShortName, "SiteHSECompanySafetyCoordinator");
				String contractorEnvironment = siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractorEnvResp");
				String principalEnterprise = siteService.getSiteRoleGroup(siteShortName, "SiteHSEPrincipalEnterprise");
				String contractorSafety = siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractorSafety");

				renameOrCreateGroup(siteShortName, "SiteHSECompanySafetyCoordinator", siteService.getSite(site).getTitle() + " Company Safety Coordinator", "SiteConsumer");
				renameOrCreateGroup(siteShortName, "SiteHSEContractorEnvResp", siteService.getSite(site).getTitle() + " Contractor Environment", "SiteContributor");
				renameOrCreateGroup(siteShortName, "SiteHSEPrincipalEnterprise", siteService.getSite(site).getTitle() + " Principal Enterprise", "SiteConsumer");
				renameOrCreateGroup(siteShortName, "SiteHSEContractorSafety", siteService.getSite(site).getTitle() + " Contractor Safety", "SiteContributor");

				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(companySafetyCoordinator), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Company Safety Coordinator"));
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(contractorEnvironment), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Contractor Environment"));
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(principalEnterprise), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Principal Enterprise"));
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(contractorSafety), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Contractor Safety"));

				// Member groups of the contractor safety container are read and each is removed
				// from it before EPC groups are added to the site.
				List<String> hseContractorSafetyGroups = projectService.getGroupsInsideContainerGroup(siteShortName, "SiteHSEContractorSafety");
				for (String hseContractorSafetyGroup : hseContractorSafetyGroups) {
					authorityService.removeAuthority(contractorSafety, hseContractorSafetyGroup);
				}
				projectService.addEpcGroupsToHseSite(siteShortName);
				// Each HSE site adds 5 to the group total and 1 to the site total.
				groupsChanged += 5;
				sitesChanged++;
			}

			// Civil sites
			if ("civil-site".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET))) {
				String contractorEnvironment = siteService.getSiteRoleGroup(siteShortName, "SiteCivilContractorEnvResp");

				renameOrCreateGroup(siteShortName, "SiteCivilContractorEnvResp", siteService.getSite(site).getTitle() + " Contractor Environment", "SiteContributor");

				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(contractorEnvironment), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("Contractor Environment"));

				// Civil sites get two new groups, both in the SiteContributor role, named from the
				// site title.
				projectService.createGroup(siteShortName, "SiteContractorHSE", "SiteContributor", siteService.getSite(site).getTitle() + " Contractor HSE");
				projectService.createGroup(siteShortName, "SiteCompanyHSE", "SiteContributor", siteService.getSite(site).getTitle() + " Company HSE");

				// One rename and two created groups give +3 for each civil site.
				groupsChanged += 3;
				sitesChanged++;
			}

			// MCC sites
			if ("mcc-site".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET))) {
				String mccContractorObs = siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorObs");
				String mccCompanyObs = siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyObs");

				renameOrCreateGroup(siteShortName, "SiteMCCContractorObs", siteService.getSite(site).getTitle() + " MCC Contractor Observers", "SiteConsumer");
				renameOrCreateGroup(siteShortName, "SiteMCCCompanyObs", siteService.getSite(site).getTitle() + " MCC Company Observers", "SiteConsumer");

				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(mccContractorObs), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("MCC Contractor Observers"));
				Assert.isTrue(nodeService.getProperty(authorityService.getAuthorityNodeRef(mccCompanyObs), ContentModel.PROP_AUTHORITY_DISPLAY_NAME).toString().endsWith("MCC Company Observers"));

				// Remove contained groups from company obs group
				String siteMCCCompanyObs = siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyObs");
				// Groups held inside the MCC company observer container are removed from it one by
				// one.
				List<String> companyObsGroups = projectService.getGroupsInsideContainerGroup(siteShortName, "SiteMCCCompanyObs");
				for (String companyObsGroup : companyObsGroups) {
					authorityService.removeAuthority(siteMCCCompanyObs, companyObsGroup);
				}
				// Create new group for MCC Company Technical and MCC Contractor Technical
				projectService.createGroup(siteShortName, "SiteMCCCompanyTech", "SiteContributor", siteService.getSite(site).getTitle() + " MCC Company technical");
				projectService.createGroup(siteShortName, "SiteMCCContractorTech", "SiteContributor", siteService.getSite(site).getTitle() + " MCC Contractor technical");
				// Add EPC groups to MCC site
				projectService.addEpcGroupsToMccSite(siteShortName);
				
				// Each MCC site adds 5 to the group total and 1 to the site total.
				groupsChanged += 5;
				sitesChanged++;
			}
		}

		return I18NUtil.getMessage(MSG_SUCCESS, new Object[] { Integer.valueOf(groupsChanged), Integer.valueOf(sitesChanged) });
	}

	/**
	 * Resolves the real group name from the site and role name and looks up its authority node.
	 * When the node exists only the display name is set; when it is missing the group is created
	 * through ProjectService with the given role and display name, and the creation is logged.
	 */
	private void renameOrCreateGroup(String siteShortName, String siteRoleGroup, String displayName, String addToRole) {
		String groupName = siteService.getSiteRoleGroup(siteShortName, siteRoleGroup);
		NodeRef groupNodeRef = authorityService.getAuthorityNodeRef(groupName);
		if (groupNodeRef != null) {
			authorityService.setAuthorityDisplayName(groupName, displayName);
		} else {
			// Create group
			LOGGER.info("Creating missing group " + siteRoleGroup + "for site " + siteShortName);
			projectService.createGroup(siteShortName, siteRoleGroup, addToRole, displayName);
		}
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

}
