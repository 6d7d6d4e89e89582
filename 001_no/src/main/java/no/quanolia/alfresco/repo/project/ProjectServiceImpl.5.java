package no.quanolia.alfresco.repo.project;
import java.util.List;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * @see ProjectService
 */
public class ProjectServiceImpl implements ProjectService, InitializingBean {

    // Injected services
	/**
     * Injected :: The node service
     */
    private NodeService nodeService;

    /**
     * Injected :: The site service
     */
    private SiteService siteService;

    // Injected Alfresco services
    private AuthorityService authorityService;

    /**
     * Creates the HSE site groups and adds them to the consumer group of the parent project site.
     *
     * @param siteShortName
     */
    protected void createHSEGroups(String siteShortName) {
        SiteInfo site = siteService.getSite(siteShortName);

        // Each call gives a site role name, the site permission the group receives, and a display
        // name built from the site title, e.g. "North Field Company base" for title "North Field".
        createGroup(siteShortName,"SiteCompanyBase", "SiteContributor",site.getTitle() + " Company base");
        createGroup(siteShortName,"SiteCompanyRep", "SiteContributor",site.getTitle() + " Company representative");
        createGroup(siteShortName,"SiteCompanyObs", "SiteConsumer",site.getTitle() + " Company observer");
        createGroup(siteShortName,"SiteHSECompanyEnv", "SiteContributor", site.getTitle() + " Company environment");
        createGroup(siteShortName,"SiteHSECompanySafetyCoordinator", "SiteConsumer", site.getTitle() + " Company Safety Coordinator");
        createGroup(siteShortName,"SiteHSEPrincipalEnterprise", "SiteConsumer", site.getTitle() + " Principal Enterprise");

        // SiteHSEContractorSafety is created like the others but is left out of the parent
        // project's consumer group below.
        createGroup(siteShortName,"SiteHSEContractorSafety", "SiteContributor", site.getTitle() + " Contractor Safety");
        createGroup(siteShortName,"SiteContractorRep", "SiteContributor", site.getTitle() + " Contractor representatives");
        createGroup(siteShortName,"SiteHSEContractor", "SiteContributor", site.getTitle() + " Contractor groups");

        createGroup(siteShortName,"SiteHSEContractorEnvResp", "SiteContributor", site.getTitle() + " Contractor Environment");
        createGroup(siteShortName,"SiteContractorObs", "SiteConsumer", site.getTitle() + " Contractor observers");

        // The project administrator group gets SiteManager, the only manager-level group created
        // here.
        createGroup(siteShortName,"SiteProjectAdministrator", "SiteManager",site.getTitle() + " Project Administrator");

        String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");

        // The repository admin user always becomes a member of the project administrator group of
        // the new site.
        authorityService.addAuthority(siteProjectAdmin,AuthenticationUtil.getAdminUserName());

        // The parent project is reached through the sub-project association. When there is none,
        // the groups exist only on this site and nothing is linked upward.
        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

        if (projectSiteInfo != null) {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");

            // An empty role group name for the parent project means no consumer group to nest
            // into, so no groups are linked.
            if (StringUtils.isNotEmpty(projectConsumerGroup)) {
                // Nesting each HSE group in the project consumer group gives its members read
                // access to the parent project site. SiteProjectAdministrator and
                // SiteHSEContractorSafety are not nested.
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSECompanyEnv"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSECompanySafetyCoordinator"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSEPrincipalEnterprise"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractor"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractorEnvResp"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs"));
            }
        }
    }

    /**
     * Creates the PS site groups and adds them to the consumer group of the parent project site.
     *
     * @param siteShortName
     */
    protected void createPSGroups(String siteShortName) {
        SiteInfo site = siteService.getSite(siteShortName);

        // A PS site gets fewer groups than an HSE site. Project manager and team are
        // collaborators, not contributors.
        createGroup(siteShortName,"SiteCompanyBase", "SiteContributor",site.getTitle() + " Company Base");
        createGroup(siteShortName,"SitePSProjectManager", "SiteCollaborator",site.getTitle() + " Project Manager");
        createGroup(siteShortName,"SitePSProjectTeam", "SiteCollaborator",site.getTitle() + " Project Team");

        createGroup(siteShortName,"SiteProjectAdministrator", "SiteManager",site.getTitle() + " Project Administrator");

        String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");

        authorityService.addAuthority(siteProjectAdmin,AuthenticationUtil.getAdminUserName());

        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

        if (projectSiteInfo != null) {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");

            if (StringUtils.isNotEmpty(projectConsumerGroup)) {
                // Unlike the HSE site, the PS project administrator group is also nested in the
                // parent project's consumer group.
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SitePSProjectManager"));
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SitePSProjectTeam"));
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronizeGroups(AssociationRef nodeAssocRef) {
        // The preset of the association's target site decides which sites get filled. Interface,
        // engineering and contractor-project sites get both EPC passes; a preset matching no
        // branch does nothing.
        SiteInfo targetSite = siteService.getSite(nodeAssocRef.getTargetRef());

        if ("hse-site".equals(targetSite.getSitePreset())) {
            addEpcGroupsToHseSite(targetSite.getShortName());
        } else if ("mcc-site".equals(targetSite.getSitePreset())) {
            addEpcGroupsToMccSite(targetSite.getShortName());
            addCivilGroupsToMccSite(targetSite.getShortName());
        } else if ("interface-site".equals(targetSite.getSitePreset())) {
            addEpcGroupsToInterfaceSite(targetSite.getShortName());
            // The boolean is passed straight to addCivilGroupsToInterface as it stands; its
            // meaning is defined there.
            addCivilGroupsToInterface(targetSite.getShortName(),true);
        } else if ("epc-engineering-site".equals(targetSite.getSitePreset()) || "contractor-project".equals(targetSite.getSitePreset())) {
            addEpcGroupsToInterfaceSite(targetSite.getShortName());
            addEpcGroupsToMccSite(targetSite.getShortName());
        } else if ("civil-site".equals(targetSite.getSitePreset())) {
            addCivilGroupsToMccSite(targetSite.getShortName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEpcGroupsToHseSite(String siteShortName) {

        // Names are resolved once up front. Each add below checks separately whether that group
        // exists on this HSE site.
        String siteHseContractors = siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractor");
        String siteHseContractorEnvResp = siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractorEnvResp");
        String siteHseContractorRep = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
        String siteHseContractorObs = siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
        String siteHseCompanyBase = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
        String siteHseCompanyObs = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");

        // Sites with no parent project skip the EPC step and go straight to the civil sites.
        SiteInfo projectSite   = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

        if (projectSite != null) {
            List<SiteInfo> epcSites = getContractorSites(projectSite);

            // Engineering sites join the contractor sites in one list, so each gets exactly the
            // same group mapping as an EPC contractor site.
            epcSites.addAll(getEngineeringSitesForProject(projectSite.getShortName()));

            for(SiteInfo contractorSite : epcSites) {
                // Groups are read per contractor site by role. A site may give several groups for
                // one role or none, and with none the loop simply adds nothing.
                List<String> contractorBaseGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorBase");
                List<String> contractorRepGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorRep");
                List<String> contractorHseGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorHSE");
                List<String> companyBaseGroups = getSiteGroups(contractorSite.getShortName(),"SiteCompanyBase");
                List<String> contractorObsGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorObs");
                List<String> companyObsGroups = getSiteGroups(contractorSite.getShortName(),"SiteCompanyObs");

                for(String contractorBaseGroup : contractorBaseGroups) {
                    // SiteHSEContractor may not exist on this HSE site, so each add first checks
                    // it exists. The containment check (immediate members only) stops the same
                    // contractor group being added twice when synchronization runs again.
                    if ((authorityService.authorityExists(siteHseContractors)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractors, true).contains(contractorBaseGroup))) {
                        authorityService.addAuthority(siteHseContractors,contractorBaseGroup);
                    }
                }

                for(String contractorRepGroup : contractorRepGroups) {
                    if ((authorityService.authorityExists(siteHseContractorRep)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorRep, true).contains(contractorRepGroup))) {
                        authorityService.addAuthority(siteHseContractorRep,contractorRepGroup);
                    }
                }

                // Contractor HSE groups go into the HSE site's environment-responsible group; the
                // HSE site has no group of the same name.
                for(String contractorHseGroup : contractorHseGroups) {
                    if ((authorityService.authorityExists(siteHseContractorEnvResp)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorEnvResp, true).contains(contractorHseGroup))) {
                        authorityService.addAuthority(siteHseContractorEnvResp,contractorHseGroup);
                    }
                }

                for(String contractorObsGroup : contractorObsGroups) {
                    if ((authorityService.authorityExists(siteHseContractorObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorObs, true).contains(contractorObsGroup))) {
                        authorityService.addAuthority(siteHseContractorObs,contractorObsGroup);
                    }
                }

                // Company base and observer groups of contractor sites are mirrored too, not only
                // contractor groups.
                for(String companyBaseGroup : companyBaseGroups) {
                    if ((authorityService.authorityExists(siteHseCompanyBase)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyBase, true).contains(companyBaseGroup))) {
                        authorityService.addAuthority(siteHseCompanyBase,companyBaseGroup);
                    }
                }

                for(String companyObsGroup : companyObsGroups) {
                    if ((authorityService.authorityExists(siteHseCompanyObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyObs, true).contains(companyObsGroup))) {
                        authorityService.addAuthority(siteHseCompanyObs,companyObsGroup);
                    }
                }
            }
        }

        // EPC's civil contractor sites has to be added to the hse site
        List<SiteInfo> civilSites = getCivilSites(getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT));

        for(SiteInfo civilSite : civilSites) {
            List<String> civilContractorHseGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorHSE");
            List<String> civilContractorBases = getSiteGroups(civilSite.getShortName(),"SiteContractorBase");
            List<String> civilContractorObss = getSiteGroups(civilSite.getShortName(),"SiteContractorObs");
            List<String> civilContractorReps = getSiteGroups(civilSite.getShortName(),"SiteContractorRep");
            List<String> civilCompanyBases = getSiteGroups(civilSite.getShortName(),"SiteCompanyBase");
            List<String> civilCompanyObss = getSiteGroups(civilSite.getShortName(),"SiteCompanyObs");
            
            for(String contractorHseGroup : civilContractorHseGroups) {
                if ((authorityService.authorityExists(siteHseContractorEnvResp)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorEnvResp, true).contains(contractorHseGroup))) {
                    authorityService.addAuthority(siteHseContractorEnvResp,contractorHseGroup);
                }
            }
            

            for(String civilContractorBase : civilContractorBases) {
                if ((authorityService.authorityExists(siteHseContractors)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractors, true).contains(civilContractorBase))) {
                    authorityService.addAuthority(siteHseContractors,civilContractorBase);
                }
            }
            
            for(String civilContractorObs : civilContractorObss) {
                if ((authorityService.authorityExists(siteHseContractorObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorObs, true).contains(civilContractorObs))) {
                    authorityService.addAuthority(siteHseContractorObs,civilContractorObs);
                }
            }
            
            for(String civilContractorRep : civilContractorReps) {
                if ((authorityService.authorityExists(siteHseContractorRep)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorRep, true).contains(civilContractorRep))) {
                    authorityService.addAuthority(siteHseContractorRep,civilContractorRep);
                }
            }
            
            for(String civilCompanyBase : civilCompanyBases) {
                if ((authorityService.authorityExists(siteHseCompanyBase)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyBase, true).contains(civilCompanyBase))) {
                    authorityService.addAuthority(siteHseCompanyBase,civilCompanyBase);
                }
            }

            for(String civilCompanyObs : civilCompanyObss) {
                if ((authorityService.authorityExists(siteHseCompanyObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyObs, true).contains(civilCompanyObs))) {
                    authorityService.addAuthority(siteHseCompanyObs,civilCompanyObs);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEpcGroupsToMccSite(String siteShortName) {
        String mccSiteShortName = null;
        SiteInfo projectSite;

        // The site preset decides which association leads to the project: an MCC site hangs off
        // the project through the MCC association, any other site through the sub-project
        // association.
        boolean isMCC = "mcc-site".equals(siteService.getSite(siteShortName).getSitePreset());

        if (isMCC) {
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_MCC_PROJECT);

            mccSiteShortName = siteShortName;
        } else {
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

            List<AssociationRef> mccAssociations = nodeService.getTargetAssocs(projectSite.getNodeRef(),LyseProjectModel.ASSOC_MCC_PROJECT);

            // A project with no MCC site has nothing to fill, so the method ends before creating
            // any group.
            if (mccAssociations.isEmpty()) {
                return;
            }

            // Only the first MCC association is used; further MCC sites of the same project are
            // not filled here.
            NodeRef mccNode = mccAssociations.get(0).getTargetRef();

            mccSiteShortName = siteService.getSite(mccNode).getShortName();
        }

        String siteMCCContractorsContainer = siteService.getSiteRoleGroup(mccSiteShortName,"SiteMCCContractors");
        String siteMCCContractorMCContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorMC");
        String siteMCCContractorObsContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorObs");
        String siteMCCContractorTechContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorTech");

        SiteInfo site = siteService.getSite(mccSiteShortName);

        // The four MCC container groups are created on demand, so the loops below can add to them
        // without the exists check the HSE method needs.
        if (!authorityService.authorityExists(siteMCCContractorsContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractors","SiteContributor",site.getTitle() + " MCC Contractors");
        }

        if (!authorityService.authorityExists(siteMCCContractorMCContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractorMC","SiteContributor",site.getTitle() + " MCC Contractor MC");
        }

        if (!authorityService.authorityExists(siteMCCContractorObsContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractorObs","SiteConsumer",site.getTitle() + " MCC Contractor Observers");
        }

        if (!authorityService.authorityExists(siteMCCContractorTechContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractorTech","SiteContributor",site.getTitle() + " MCC Contractor technical");
        }

        // Stopping here still leaves the container groups created on the MCC site, even with no
        // project and no contractor members.
        if (projectSite == null) {
           return;
        }

        List<SiteInfo> contractorSites = getContractorSites(projectSite);

        contractorSites.addAll(getEngineeringSitesForProject(projectSite.getShortName()));

        for(SiteInfo contractorSite : contractorSites) {
            List<String> contractorGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorBase");
            // Contractor commissioning groups map to the MCC "MC" container; the role names differ
            // between the two site types.
            List<String> contractorMCGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorComm");
            List<String> contractorObsGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorObs");
            List<String> contractorTechGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorTech");
            
            for(String contractorGroup : contractorGroups) {
                // The containment check covers immediate members only, so a group already present
                // is not added again when synchronization reruns.
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorsContainer, true).contains(contractorGroup))) {
                   authorityService.addAuthority(siteMCCContractorsContainer,contractorGroup);
                }
            }

            for(String contractorObsGroup : contractorObsGroups) {
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorObsContainer, true).contains(contractorObsGroup))) {
                   authorityService.addAuthority(siteMCCContractorObsContainer,contractorObsGroup);
                }
            }

            for(String contractorMCGroup : contractorMCGroups) {
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorMCContainer, true).contains(contractorMCGroup))) {
                    authorityService.addAuthority(siteMCCContractorMCContainer,contractorMCGroup);
                }
            }
            
            for(String contractorTechGroup : contractorTechGroups) {
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorTechContainer, true).contains(contractorTechGroup))) {
                    authorityService.addAuthority(siteMCCContractorTechContainer,contractorTechGroup);
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addCivilGroupsToMccSite(String siteShortName) {

        String mccSiteShortName = null;
        SiteInfo projectSite;

        boolean isMCC = "mcc-site".equals(siteService.getSite(siteShortName).getSitePreset());

        if (isMCC) {
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_MCC_PROJECT);
            mccSiteShortName = siteShortName;
        } else {
            // A civil site reaches its project through the civil association, where an EPC site
            // uses the sub-project association.
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_CIVIL_PROJECT);
            List<AssociationRef> mccAssociations = nodeService.getTargetAssocs(projectSite.getNodeRef(),LyseProjectModel.ASSOC_MCC_PROJECT);
            if (mccAssociations.isEmpty()) {
                return;
            }
            NodeRef mccNode = mccAssociations.get(0).getTargetRef();
            mccSiteShortName = siteService.getSite(mccNode).getShortName();
        }

        // No containers are created here, unlike the EPC variant. On an MCC site where
        // addEpcGroupsToMccSite never ran, these names may refer to groups that do not exist yet.
        String siteMCCContractorsContainer = siteService.getSiteRoleGroup(mccSiteShortName,"SiteMCCContractors");
        String siteMCCContractorMCContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorMC");
        String siteMCCContractorTechContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorTech");
        String siteMCCContractorObsContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorObs");

        if (projectSite != null) {
            List<SiteInfo> civilSites = getCivilSites(projectSite);
            // Each civil site's base, commissioning, technical and observer groups go into the MCC
            // containers with the same role mapping as EPC contractor sites.
            for(SiteInfo civilSite : civilSites) {
                List<String> contractorGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorBase");
                List<String> contractorMCGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorComm");
                List<String> contractorTechGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorTech");
                List<String> contractorObsGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorObs");
                
                // Each add again rereads the container's immediate members, so duplicates are
                // skipped even within one run.
                for(String contractorGroup : contractorGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorsContainer, true).contains(contractorGroup))) {
                       authorityService.addAuthority(siteMCCContractorsContainer,contractorGroup);
                    }
                }

                for(String contractorMCGroup : contractorMCGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorMCContainer, true).contains(contractorMCGroup))) {
                       authorityService.addAuthority(siteMCCContractorMCContainer,contractorMCGroup);
                    }
                }

                for(String contractorTechGroup : contractorTechGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorTechContainer, true).contains(contractorTechGroup))) {
                       authorityService.addAuthority(siteMCCContractorTechContainer,contractorTechGroup);
                    }
                }
                
                for(String contractorObsGroup : contractorObsGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorObsContainer, true).contains(contractorObsGroup))) {
                       authorityService.addAuthority(siteMCCContractorObsContainer,contractorObsGroup);
                    }
                }
            }
        }
    }

}
