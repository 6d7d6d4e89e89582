package no.quanolia.alfresco.repo.project;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;

public class ProjectServiceImpl implements ProjectService, InitializingBean	{

	private NodeService nodeService;
	private SiteService siteService;
	private AuthorityService authorityService;
	private SysAdminParams sysAdminParams;

	@Override
	public void addEpcGroupsToInterfaceSite(String siteShortName) {

		SiteInfo projectSite = null;
		
		// The preset decides which association leads back to the project site: an interface site
		// hangs off the project via the interface association, any other site via the sub-project
		// association.
		boolean isInterface = "interface-site".equals(siteService.getSite(siteShortName).getSitePreset());
		String interfaceSiteShortName = null;
		
		if (isInterface) {
			projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			interfaceSiteShortName = siteShortName;
		} else {
			projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
			// This dereferences projectSite before the null check further down, so a non-interface
			// site with no parent project fails here with a NullPointerException rather than being
			// skipped.
			List<AssociationRef> interfaceAssociations = nodeService.getTargetAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if (interfaceAssociations.isEmpty()) {
				// no interface project.
				return;
			}
			// Only the first interface association is used; further interface sites linked to the
			// same project get no groups from this call.
			NodeRef interfaceNode = interfaceAssociations.get(0).getTargetRef();
			interfaceSiteShortName = siteService.getSite(interfaceNode).getShortName();
		}
		
		// These role groups always belong to the interface site, whichever site the call started
		// from, so sub-project and interface callers end up filling the same groups.
		String siteInterfaceContractorsGroups = siteService.getSiteRoleGroup(interfaceSiteShortName, "siteInterfaceContractors");
		String siteInterfaceCompanyBase = siteService.getSiteRoleGroup(interfaceSiteShortName, "SiteCompanyBase");
		String siteInterfaceCompanyRep = siteService.getSiteRoleGroup(interfaceSiteShortName, "SiteCompanyRep");
		String siteInterfaceCompanyObs = siteService.getSiteRoleGroup(interfaceSiteShortName, "SiteCompanyObs");
		String siteInterfaceContractorObs = siteService.getSiteRoleGroup(interfaceSiteShortName, "siteInterfaceContractorObs");
		String siteInterfaceGroups = siteService.getSiteRoleGroup(interfaceSiteShortName, "InterfaceGroups");

		
		if (projectSite != null) {
			List<SiteInfo> contractorSites = getContractorSites(projectSite);
			// Engineering sites are appended to the contractor list so both kinds of site feed the
			// interface groups through the same loop.
			contractorSites.addAll(getEngineeringSitesForProject(projectSite.getShortName()));
			
			for (SiteInfo contractorSite : contractorSites) {
				List<String> contractorGroups = null;
				List<String> contractorRepGroups = null;
				List<String> contractorTechGroups = null;
				List<String> contractorOnSiteGroups = null;
				List<String> contractorHSEGroups = null;
				List<String> contractorCommGroups = null;
				List<String> contractorObsGroups = null;
				List<String> companyGroups = null;
				List<String> companyObsGroups = null;
				List<String> companyRepGroups = null;
				List<String> companyTechGroups = null;
				List<String> companyOnSiteGroups = null;
				List<String> companyHSEGroups = null;
				List<String> companyCommGroups = null;
				// Each lookup returns the groups for one role on the contractor or engineering
				// site; an empty list just means that loop adds nothing.
				contractorGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorBase");
				contractorRepGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorRep");
				contractorTechGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorTech");
				contractorOnSiteGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorOnSite");
				contractorHSEGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorHSE");
				contractorCommGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorComm");
				contractorObsGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorObs");
				companyGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyBase");
				companyObsGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyObs");
				companyRepGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyRep");
				companyTechGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyTech");
				companyOnSiteGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyOnSite");
				companyHSEGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyHSE");
				companyCommGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyComm");
				// Every membership add below checks authorityExists first, so an interface site
				// lacking one of these role groups is skipped quietly instead of failing the whole
				// run.
				for (String contractorGroup : contractorGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorsGroups)) {
						// The contains check over the full nested membership keeps a second run
						// from adding the same group again, so the method can be called repeatedly
						// for the same site.
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorsGroups, true).contains(contractorGroup)) {
							authorityService.addAuthority(siteInterfaceContractorsGroups, contractorGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorGroup);
						}
					}
				}
				for (String contractorRepGroup : contractorRepGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorsGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorsGroups, true).contains(contractorRepGroup)) {
							authorityService.addAuthority(siteInterfaceContractorsGroups, contractorRepGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorRepGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorRepGroup);
						}
					}
				}
				for (String contractorTechGroup : contractorTechGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorsGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorsGroups, true).contains(contractorTechGroup)) {
							authorityService.addAuthority(siteInterfaceContractorsGroups, contractorTechGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorTechGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorTechGroup);
						}
					}
				}
				// On-site, commissioning and HSE groups from the contractor side go only into the
				// general InterfaceGroups, not into siteInterfaceContractors.
				for (String contractorOnSiteGroup : contractorOnSiteGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorOnSiteGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorOnSiteGroup);
						}
					}
				}
				for (String contractorCommGroup : contractorCommGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorCommGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorCommGroup);
						}
					}
				}
				for (String contractorHSEGroup : contractorHSEGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorHSEGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorHSEGroup);
						}
					}
				}
				// Observer groups are kept apart: contractor observers go only to the interface
				// contractor observer group, never into InterfaceGroups.
				for (String contractorObsGroup : contractorObsGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorObs)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorObs, true).contains(contractorObsGroup)) {
							authorityService.addAuthority(siteInterfaceContractorObs, contractorObsGroup);
						}
					}
				}
				// Company base groups go only to the interface company base group, while company
				// representatives below also go into InterfaceGroups.
				for (String companyGroup : companyGroups) {
					if (authorityService.authorityExists(siteInterfaceCompanyBase)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyBase, true).contains(companyGroup)) {
							authorityService.addAuthority(siteInterfaceCompanyBase, companyGroup);
						}
					}
				}
				for (String companyRepGroup : companyRepGroups) {
					if (authorityService.authorityExists(siteInterfaceCompanyRep)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyRep, true).contains(companyRepGroup)) {
							authorityService.addAuthority(siteInterfaceCompanyRep, companyRepGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyRepGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyRepGroup);
						}
					}
				}
				for (String companyTechGroup : companyTechGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyTechGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyTechGroup);
						}
					}
				}
				for (String companyOnSiteGroup : companyOnSiteGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyOnSiteGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyOnSiteGroup);
						}
					}
				}
				for (String companyHSEGroup : companyHSEGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyHSEGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyHSEGroup);
						}
					}
				}
				for (String companyCommGroup : companyCommGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyCommGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyCommGroup);
						}
					}
				}
				for (String companyObsGroup : companyObsGroups) {
					if (authorityService.authorityExists(siteInterfaceCompanyObs)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyObs, true).contains(companyObsGroup)) {
							authorityService.addAuthority(siteInterfaceCompanyObs, companyObsGroup);
						}
					}
				}
			}
			
		}
	}

	/**
	 * Creates the full role group set for a civil site, makes the admin user a project
	 * administrator there, then links those groups into the parent project, its MCC site and its
	 * interface site.
	 */
	protected void createCivilGroups(String siteShortName) {
		SiteInfo site = siteService.getSite(siteShortName);

		// Observer groups get SiteConsumer, the project administrator gets SiteManager, and every
		// other role gets SiteContributor.
		createGroup(siteShortName, "SiteCompanyBase", "SiteContributor", site.getTitle() + " Company base");
		createGroup(siteShortName, "SiteCompanyRep", "SiteContributor", site.getTitle() + " Company representative");
		createGroup(siteShortName, "SiteCompanyConstructionManagement", "SiteContributor", site.getTitle()
				+ " Company construction management");
		createGroup(siteShortName, "SiteCompanyComm", "SiteContributor", site.getTitle() + " Company Commissioning");
		createGroup(siteShortName, "SiteCompanyHSE", "SiteContributor", site.getTitle() + " Company HSE");
		createGroup(siteShortName, "SiteCompanyTech", "SiteContributor", site.getTitle() + " Company Technical");
		createGroup(siteShortName, "SiteEngineering", "SiteContributor", site.getTitle() + " Engineering");
		createGroup(siteShortName, "SiteContractorBase", "SiteContributor", site.getTitle() + " Contractor base");
		createGroup(siteShortName, "SiteContractorRep", "SiteContributor",
				site.getTitle() + " Contractor representative");
		createGroup(siteShortName, "SiteContractorOnSite", "SiteContributor", site.getTitle() + " Contractor on site");
		createGroup(siteShortName, "SiteContractorConstructionManagement", "SiteContributor", site.getTitle()
				+ " Contractor construction management");
		createGroup(siteShortName, "SiteCompanyObs", "SiteConsumer", site.getTitle() + " Company observer");
		createGroup(siteShortName, "SiteContractorComm", "SiteContributor", site.getTitle()
				+ " Contractor Commissioning");
		createGroup(siteShortName, "SiteCivilContractorEnvResp", "SiteContributor", site.getTitle()
				+ " Contractor Environment");
		createGroup(siteShortName, "SiteContractorObs", "SiteConsumer", site.getTitle() + " Contractor observer");
		createGroup(siteShortName, "SiteProjectController", "SiteContributor", site.getTitle() + " Project Controller");
		createGroup(siteShortName, "SiteContractorHSE", "SiteContributor", site.getTitle() + " Contractor HSE");
		createGroup(siteShortName, "SiteContractorTech", "SiteContributor", site.getTitle() + " Contractor Technical");
		createGroup(siteShortName, "SiteProjectAdministrator", "SiteManager", site.getTitle() + " Project Administrator");
		
		// the admin user becomes a member of SiteProjectAdministrator
		String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
		// Unlike the interface method, the adds from here on have no existence or membership
		// checks, so they rely on the groups just created and on this method running once per
		// site.
		authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());
		// add the civil site groups to the project site's consumer group
		SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_CIVIL_PROJECT);

		if (projectSiteInfo != null) {
			String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
			// The project's consumer group is checked for emptiness because a project site without
			// that role group would otherwise receive adds against an empty name.
			if (StringUtils.isNotEmpty(projectConsumerGroup)) {
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyConstructionManagement"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyComm"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyHSE"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyTech"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteEngineering"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorOnSite"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorComm"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorConstructionManagement"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteProjectController"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
			}
		}
		// link MCC site
		if (projectSiteInfo != null) {
			List<AssociationRef> mccSite = nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(),
					LyseProjectModel.ASSOC_MCC_PROJECT);
			if (!mccSite.isEmpty()) {
				// Only the first MCC association is used, and just four civil contractor groups
				// are linked into it: base, commissioning, observer and technical.
				String mccShortName = siteService.getSite(mccSite.get(0).getTargetRef()).getShortName();

				// get mcc site groups
				String siteMCCContractorsContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractors");
				String siteMCCContractorMCContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractorMC");
				String siteMCCContractorObsContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractorObs");
				String siteMCCContractorTechContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractorTech");

				// get civil site groups
				String siteCivilContractorBase = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteCivilContractorComm = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorComm");
				String siteCivilContractorObs = siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
				String siteCivilContractorTech = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorTech");

				authorityService.addAuthority(siteMCCContractorsContainer, siteCivilContractorBase);
				// The civil commissioning group is placed in the MCC "ContractorMC" group, not in
				// a commissioning group of the same name.
				authorityService.addAuthority(siteMCCContractorMCContainer, siteCivilContractorComm);
				authorityService.addAuthority(siteMCCContractorObsContainer, siteCivilContractorObs);
				authorityService.addAuthority(siteMCCContractorTechContainer, siteCivilContractorTech);
			}
			List<AssociationRef> interfaceSite = nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(),
					LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if (!interfaceSite.isEmpty()) {
				String interfaceShortName = siteService.getSite(interfaceSite.get(0).getTargetRef())
						.getShortName();

				// get interface site group
				String siteInterfaceGroups = siteService.getSiteRoleGroup(interfaceShortName, "InterfaceGroups");

				// get civil site groups
				String siteCivilContractorBase = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteCivilContractorRep = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
				String siteCivilContractorTech = siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech");
				String siteCivilContractorOnSite = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorOnSite");
				String siteCivilContractorHSE = siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE");
				String siteCivilContractorConstructionManagement = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorConstructionManagement");
				String siteCivilCompanyRep = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
				String siteCivilCompanyTech = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyTech");
				// SiteCompanyOnSite is not among the groups created above, so this lookup depends
				// on that group already existing on the civil site.
				String siteCivilCompanyOnSite = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyOnSite");
				String siteCivilCompanyHSE = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyHSE");
				String siteCivilCompanyConstructionManagement = siteService.getSiteRoleGroup(siteShortName,
						"SiteCompanyConstructionManagement");

				// Eleven civil groups, from both contractor and company roles, are linked into the
				// interface site's InterfaceGroups; observer groups are left out.
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorBase);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorRep);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorTech);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorOnSite);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorHSE);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorConstructionManagement);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyRep);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyTech);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyOnSite);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyHSE);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyConstructionManagement);
			}
		}
	}

	/**
	 * 
	 * @see no.quanolia.alfresco.repo.project.ProjectService#hasQueryListLink(org.alfresco.service.cmr.site.SiteInfo,
	 *      java.lang.String)
	 */
	@Override
	public boolean hasQueryListLink(SiteInfo querylistSite, String queryListName) {

		// The link exists only if a node in the site's "links" container has exactly the URL built
		// for this query list, so the comparison is on the whole URL including the Share context.
		String linkUrl = getLinkUrlToQueryList(querylistSite.getShortName(), queryListName);
		// Looks up the container by the fixed child name "links"; a site whose links container is
		// missing yields null here, which is passed straight on to the URL lookup.
		NodeRef linksContainerNodeRef = nodeService.getChildByName(querylistSite.getNodeRef(), ContentModel.ASSOC_CONTAINS,
				"links");
		NodeRef queryListLink = getLinkByUrl(linksContainerNodeRef, linkUrl);

		return queryListLink != null;
	}

	/**
	 * 
	 * @see no.quanolia.alfresco.repo.project.ProjectService#getLinkByUrl(org.alfresco.service.cmr.repository.NodeRef,
	 *      java.lang.String)
	 */
	@Override
	public NodeRef getLinkByUrl(NodeRef linksContainerNodeRef, String linkUrl) {
		List<ChildAssociationRef> childAssocsByPropertyValue = nodeService.getChildAssocsByPropertyValue(linksContainerNodeRef,
				LinksModel.PROP_URL, linkUrl);

		if (!CollectionUtils.isEmpty(childAssocsByPropertyValue)) {
			// When several links share the URL the first child association is returned, so
			// duplicates do not change the result of hasQueryListLink.
			return childAssocsByPropertyValue.get(0).getChildRef();
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @see no.quanolia.alfresco.repo.project.ProjectService#getLinkUrlToQueryList(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public String getLinkUrlToQueryList(String queryListContaingSiteShortName, String queryListName) {
		// For a Share context of "share", site "proj1" and list "defects" this yields
		// "/share/page/site/proj1/query-lists?list=defects"; the list name goes in unencoded.
		return "/" + sysAdminParams.getShareContext() + "/page/site/" + queryListContaingSiteShortName
				+ "/query-lists?list=" + queryListName;
	}
}
