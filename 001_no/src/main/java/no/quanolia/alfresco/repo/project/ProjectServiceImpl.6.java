package no.quanolia.alfresco.repo.project;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Wires project sites to their sub-sites (interface, civil, MCC and HSE) through role groups. In
 * every addAuthority(parent, child) call the second group becomes a member of the first, so
 * members of the sub-site's group inherit the parent site's role.
 */
public class ProjectServiceImpl implements ProjectService, InitializingBean {
	private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

	private NodeService nodeService;
    private SiteService siteService;
    private AuthorityService authorityService;
    private PermissionService permissionService;

    

    @Override
    public void addCivilGroupsToHSE(String siteShortName, boolean value){
    	String siteCivilCompanyBase = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
    	String siteCivilCompanyOBS = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");
    	String siteCivilContractorHSE = siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE");
        String siteCivilContractorBase = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
    	String siteCivilContractorOBS = siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
    	String siteCivilContractorRep = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
    	    	    	
    	LOGGER.debug("addCivilGroupsToHSE("+siteShortName +", " +value +")" );
    	
    	// The civil site's role groups are looked up before the value and project checks, so they
    	// are fetched even when nothing is added.
    	SiteInfo projectSite = getParentProject(siteShortName);    	
    	if(value && null!=projectSite){
    		// Every HSE site under the project gets the same civil groups. The HSE-side role names
    		// differ from the civil ones: SiteHSEContractorEnvResp receives the civil contractor
    		// HSE group, and SiteHSEContractor receives the civil contractor base group.
    		for(SiteInfo hseSite: getHseSites(projectSite)){
    			List<String> companyBaseGroups = getSiteGroups(hseSite.getShortName(), "SiteCompanyBase" ); 
    	    	List<String> companyObsGroups= getSiteGroups(hseSite.getShortName(), "SiteCompanyObs" ); 
    	    	List<String> contractorHSEGroups = getSiteGroups(hseSite.getShortName(), "SiteHSEContractorEnvResp" );        
    	        List<String> contractorBaseGroups= getSiteGroups(hseSite.getShortName(), "SiteHSEContractor");
    	        List<String> contractorRepGroups= getSiteGroups(hseSite.getShortName(), "SiteContractorRep" );
    	        List<String> contractorObsGroups= getSiteGroups(hseSite.getShortName(), "SiteContractorObs" ); 
    	        
    	               	        
    	        for(String companyBaseGroup : companyBaseGroups){
    	        	LOGGER.debug("addAuthority to: "+ companyBaseGroup );
    	        	authorityService.addAuthority(companyBaseGroup, siteCivilCompanyBase);
    	        }           	        
    	        for(String companyObsGroup : companyObsGroups){
    	        	LOGGER.debug("addAuthority to: "+ companyObsGroup );
    	        	authorityService.addAuthority(companyObsGroup, siteCivilCompanyOBS);
    	        }         
    	        
    	        for(String contractorHSEGroup : contractorHSEGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorHSEGroup );
    	        	authorityService.addAuthority(contractorHSEGroup, siteCivilContractorHSE);
    	        }  
    	        
    	        for(String contractorBaseGroup : contractorBaseGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorBaseGroup );
    	        	authorityService.addAuthority(contractorBaseGroup, siteCivilContractorBase);
    	        }  
    			
    	        for(String contractorRepGroup : contractorRepGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorRepGroup );
    	        	authorityService.addAuthority(contractorRepGroup, siteCivilContractorRep);
    	        }  
    	        
    	        for(String contractorObsGroup : contractorObsGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorObsGroup);
    	        	authorityService.addAuthority(contractorObsGroup, siteCivilContractorOBS);
    	        }         
    		}    	
		}    	
    }
    
    


    
    
    @Override
    public void addGroupsToProjectAsSiteConsumer(String siteShortName){
    	// The checks run in order: site, then parent project, then project consumer group. The
    	// first one that fails throws, and no memberships are added before any check passes.
    	SiteInfo site = siteService.getSite(siteShortName);
        
        if (null == site)
        {
            throw new AlfrescoRuntimeException("error.site.creation.site.not.found", new String[]{siteShortName});
        }
        
        SiteInfo projectSite = getParentProject(siteShortName);
        if (null == projectSite)
        {
            throw new AlfrescoRuntimeException("error.site.creation.project.not.found", new String[]{siteShortName});
        }
        
        String projectConsumerGroup = siteService.getSiteRoleGroup(projectSite.getShortName(), "SiteConsumer");
        if (null == projectConsumerGroup)
        {
            throw new AlfrescoRuntimeException("error.site.creation.project.consumer.group.not.found", new String[]{ projectSite.getShortName() });
        }
        
        // The four standard role groups of the sub-site become members of the project's
        // SiteConsumer group. Anyone in the sub-site therefore gets consumer access to the parent
        // project.
        List<String> groups = new ArrayList<String>();
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteConsumer"));
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteCollaborator"));
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteContributor"));
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteManager"));
    	

    	for(String group : groups){
    		LOGGER.debug("Adding sub sites group: "+group +"to: "+ projectConsumerGroup);
    		authorityService.addAuthority(projectConsumerGroup, group);
    	}    	     
    }
    
    @Override
    public Set<String> getSubProjects(final String projectSite)
    {
        SiteInfo projectSiteInfo = this.siteService.getSite(projectSite);
        Set<String> subProjects = new HashSet<String>();
        
        // Only a site whose preset is "lyse-project" is treated as a project. For a missing site
        // or any other preset, the result is an empty set, never null.
        if (projectSiteInfo != null && "lyse-project".equals(nodeService.getProperty(projectSiteInfo.getNodeRef(), SiteModel.PROP_SITE_PRESET)))
        {
        	// The four association types are merged into one set, so a target linked by more than
        	// one type is visited only once.
        	Set<AssociationRef> siteAssocRefs = new HashSet<AssociationRef>();
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT));
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT));
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT));
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT));
        	
            for (AssociationRef siteAssocRef : siteAssocRefs)
            {
                // Sub-projects the current user cannot read are left out silently, so the result
                // depends on who calls this method.
                if (AccessStatus.ALLOWED.equals(permissionService.hasPermission(siteAssocRef.getTargetRef(), PermissionService.READ)))
                {
                    // A target node that does not resolve to a site is skipped.
                    SiteInfo subProjectSiteInfo = this.siteService.getSite(siteAssocRef.getTargetRef());
                    if (subProjectSiteInfo != null)
                    {
                        subProjects.add(subProjectSiteInfo.getShortName());
                    }
                }
            }
        }
        
        return subProjects;
    }


	@Override
    public String getProject(final String subProjectSite)
    {
        SiteInfo subProjectSiteInfo = this.siteService.getSite(subProjectSite);

        if (subProjectSiteInfo != null)
        {
        	// Parents are found by walking the same four association types backwards, from the
        	// sub-site to its source nodes.
        	Set<AssociationRef> siteAssocRefs = new HashSet<AssociationRef>();
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT));
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT));
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT));
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT));
        	
        	// More than one parent is only logged. Iteration order over a HashSet is unspecified,
        	// so which parent is returned in that case is not fixed.
        	if (siteAssocRefs.size() > 1)
        	{
                LOGGER.warn(String.format("Sub project site %s has %s parent projects!", subProjectSite, siteAssocRefs.size()));
        	}
        	
            for (AssociationRef siteAssocRef : siteAssocRefs)
            {
                SiteInfo projectSiteInfo = this.siteService.getSite(siteAssocRef.getSourceRef());
                if (projectSiteInfo != null)
                {
                    return projectSiteInfo.getShortName();
                }
            }
        }
        
        // Returns null when the site is missing or no source node resolves to a site.
        return null;
    }

	
	@Override
	public void addCivilGroupsToInterface(String siteShortName, boolean value) {
		// Only the "interface-site" preset switches to the interface branch. Any other preset is
		// handled as a single civil site whose project is reached through the civil-project
		// association.
		boolean isInterface = "interface-site".equals(siteService.getSite(siteShortName).getSitePreset());
		
		List<SiteInfo> civilSites = new ArrayList<SiteInfo>();
		SiteInfo projectSite;
		if (isInterface){
			projectSite=getProjectSite(siteShortName, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			civilSites.addAll(getCivilSites(projectSite));
		}else{
			projectSite=getProjectSite(siteShortName, LyseProjectModel.ASSOC_CIVIL_PROJECT);
			civilSites.add(siteService.getSite(siteShortName));
		}
				
		// In the interface case this runs once per civil site of the project. Each civil site's
		// role groups are added to the same interface-site groups, so one interface group ends up
		// holding groups from several civil sites.
		for(SiteInfo civilSite : civilSites){
			String civilShortName = civilSite.getShortName();
			
			String siteCivilCompanyBase = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyBase");
	    	String siteCivilCompanyObs = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyObs");
	    	String siteCivilCompanyRep = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyRep");
	    	String siteCivilCompanyTech = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyTech");
	    	String siteCivilCompanyHSE = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyHSE");
	    	String siteCivilCompanyComm = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyComm");
	    	String siteCivilCompanyConstructionManagement = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyConstructionManagement");
	    	
	    	
	    	
	    	String siteCivilContractorBase = siteService.getSiteRoleGroup(civilShortName, "SiteContractorBase");
	    	String siteCivilContractorRep = siteService.getSiteRoleGroup(civilShortName, "SiteContractorRep");
	    	String siteCivilContractorTech = siteService.getSiteRoleGroup(civilShortName, "SiteContractorTech");
	    	String siteCivilContractorObs = siteService.getSiteRoleGroup(civilShortName, "SiteContractorObs");
	    	String siteCivilContractorOnSite = siteService.getSiteRoleGroup(civilShortName, "SiteContractorOnSite");
	    	String siteCivilContractorHSE = siteService.getSiteRoleGroup(civilShortName, "SiteContractorHSE");
	    	String siteCivilContractorCommissioning = siteService.getSiteRoleGroup(civilShortName, "SiteContractorComm");
	    	String siteCivilContractorConstructionManagement = siteService.getSiteRoleGroup(civilShortName, "SiteContractorConstructionManagement");
	    		    	
	    	LOGGER.debug("addCivilGroupsToInterface("+civilShortName +", " +value +")" );
	    	
	    	// When value is false, or no project site is found, nothing is added. The role-group
	    	// lookups above have still run for each civil site.
	    	if(value && null!=projectSite){
	    		SiteInfo interfaceSite =  getInterfaceSite(projectSite.getShortName());    		
	    		if (interfaceSite == null){
	    			// This return ends the whole method, not just this pass of the loop. If the
	    			// project has no interface site, no later civil site in civilSites is handled
	    			// either. Because the interface site depends only on projectSite, the result
	    			// would be the same for every pass anyway.
	    			return;
	    		}
	    		
	    		List<String> companyBaseGroups = getSiteGroups(interfaceSite.getShortName(), "SiteCompanyBase" ); 
		    	for(String companyBaseGroup : companyBaseGroups){
		    		LOGGER.debug("addAuthority to: "+ companyBaseGroup );
		    		authorityService.addAuthority(companyBaseGroup, siteCivilCompanyBase);
		        }           	        	
		    	List<String> companyObsGroups = getSiteGroups(interfaceSite.getShortName(), "SiteCompanyObs" ); 
		    	for(String companyObsGroup : companyObsGroups){
		    		LOGGER.debug("addAuthority to: "+ companyObsGroup );
		    		authorityService.addAuthority(companyObsGroup, siteCivilCompanyObs);
		        }
		    	List<String> companyRepGroups = getSiteGroups(interfaceSite.getShortName(), "SiteCompanyRep" ); 
		    	for(String companyRepGroup : companyRepGroups){
		    		LOGGER.debug("addAuthority to: "+ companyRepGroup );
		    		authorityService.addAuthority(companyRepGroup, siteCivilCompanyRep);
		        }
		    	
		    	// Each interface contractor group gets three civil contractor groups as members:
		    	// base, rep and tech. This is a narrower set than InterfaceGroups receives below.
		    	List<String> interfaceContractorsGroups = getSiteGroups(interfaceSite.getShortName(), "siteInterfaceContractors" ); 
		    	for(String interfaceContractorsGroup : interfaceContractorsGroups){
		    		LOGGER.debug("addAuthority to: "+ interfaceContractorsGroup );
		    		authorityService.addAuthority(interfaceContractorsGroup, siteCivilContractorBase);
		    		    		
		    		authorityService.addAuthority(interfaceContractorsGroup, siteCivilContractorRep);
					authorityService.addAuthority(interfaceContractorsGroup, siteCivilContractorTech);	    		
		        }
		    	
		    	List<String> interfaceContractorObsGroups = getSiteGroups(interfaceSite.getShortName(), "siteInterfaceContractorObs" ); 
		    	for(String interfaceContractorObsGroup : interfaceContractorObsGroups){
		    		LOGGER.debug("addAuthority to: "+ interfaceContractorObsGroup );
		    		authorityService.addAuthority(interfaceContractorObsGroup, siteCivilContractorObs);		
		        }   
		    		    		    	
		    	// InterfaceGroups receives almost every civil role group. The exceptions are
		    	// company base, company observers and contractor observers, which are mapped only
		    	// through the dedicated groups above.
		    	List<String> interfaceGroups = getSiteGroups(interfaceSite.getShortName(), "InterfaceGroups" ); 
		    	for(String interfaceGroup : interfaceGroups){
		    		LOGGER.debug("addAuthority to: "+ interfaceGroup );
		    		authorityService.addAuthority(interfaceGroup, siteCivilContractorBase);
		    		authorityService.addAuthority(interfaceGroup, siteCivilContractorRep);
		    		authorityService.addAuthority(interfaceGroup, siteCivilContractorTech);
				    authorityService.addAuthority(interfaceGroup, siteCivilContractorOnSite);
					authorityService.addAuthority(interfaceGroup, siteCivilContractorHSE);
					authorityService.addAuthority(interfaceGroup, siteCivilContractorCommissioning);
					authorityService.addAuthority(interfaceGroup, siteCivilContractorConstructionManagement);
					authorityService.addAuthority(interfaceGroup, siteCivilCompanyRep);
		    		authorityService.addAuthority(interfaceGroup, siteCivilCompanyTech);
		    		authorityService.addAuthority(interfaceGroup, siteCivilCompanyHSE);
		    		authorityService.addAuthority(interfaceGroup, siteCivilCompanyComm);
			    	authorityService.addAuthority(interfaceGroup, siteCivilCompanyConstructionManagement);
		    		
		    		
		        }    		
	    	}
		}		
	}
	
	/**
	 * Creates the MCC role groups on the site. Groups must exist before getSiteRoleGroup is asked
	 * for them below, so the createGroup calls have to come first.
	 */
	protected void createMCCGroups(final String siteShortName){
		SiteInfo site = siteService.getSite(siteShortName);

		createGroup(siteShortName,"SiteMCCCompanyBase","SiteContributor", site.getTitle()+" Company Base");
		createGroup(siteShortName,"SiteMCCCompanyMC","SiteContributor", site.getTitle()+" Company MC");
		createGroup(siteShortName,"SiteMCCCompanyObs","SiteConsumer", site.getTitle()+" MCC Company Observers");
		createGroup(siteShortName,"SiteMCCCompanyTech","SiteContributor", site.getTitle()+" MCC Company technical");
		
		createGroup(siteShortName,"SiteProjectAdministrator","SiteManager", site.getTitle()+" Project Administrator");
    	// The administrator group is created first and then looked up. The platform admin user is
    	// added to it, so every MCC site has at least one manager.
    	String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
   		authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());
		
		createGroup(siteShortName,"SiteMCCContractors","SiteContributor", site.getTitle()+" MCC Contractors");
		createGroup(siteShortName,"SiteMCCContractorMC","SiteContributor", site.getTitle()+" MCC Contractor MC");
		createGroup(siteShortName,"SiteMCCContractorObs","SiteConsumer", site.getTitle()+" MCC Contractor Observers");
		createGroup(siteShortName,"SiteMCCSafetyManagers","SiteContributor", site.getTitle()+" MCC Safety Managers");
		createGroup(siteShortName,"SiteMCCContractorTech","SiteContributor", site.getTitle()+" MCC Contractor technical");
		
		// The EPC and civil groups are linked only after all MCC groups above exist.
		addEpcGroupsToMccSite(siteShortName);
		addCivilGroupsToMccSite(siteShortName);
		
        // Only a parent reached through the sub-project association is considered here. Without
        // one, the MCC groups get no consumer access to a project.
        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
        if (projectSiteInfo != null)
        {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
            // An empty or null consumer group skips all ten memberships instead of adding them to
            // a blank parent.
            if (StringUtils.isNotEmpty(projectConsumerGroup))
            {
               	
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyBase"));
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyMC"));
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyTech"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractors"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorMC"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCSafetyManagers"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorTech"));
            }
        }
	}

	/**
	 * Creates the interface role groups. These names (siteInterfaceContractors,
	 * siteInterfaceContractorObs, InterfaceGroups, SiteCompanyBase and others) are the ones
	 * addCivilGroupsToInterface looks up on the interface site. Renaming either side breaks that
	 * mapping.
	 */
	protected void createInterfaceGroups(final String siteShortName){
		SiteInfo site = siteService.getSite(siteShortName);
		
		createGroup(siteShortName,"siteInterfaceContractors","SiteContributor", site.getTitle()+" Interface Contractors");
		createGroup(siteShortName,"siteInterfaceContractorObs","SiteConsumer", site.getTitle()+" Interface contractor obs");
		
		createGroup(siteShortName,"SiteCompanyBase","SiteContributor", site.getTitle()+" Company base");
		createGroup(siteShortName,"SiteCompanyRep","SiteContributor", site.getTitle()+" Company representative");
		createGroup(siteShortName,"SiteCompanyObs","SiteConsumer", site.getTitle()+" Company observer");
				
		createGroup(siteShortName,"InterfaceCompanyAccommodationGroups","SiteContributor", site.getTitle()+" Company Accommodation");
		createGroup(siteShortName,"InterfaceContractorAccommodationGroups","SiteContributor", site.getTitle()+" Contractor Accommodation");
		
		
		createGroup(siteShortName,"InterfaceGroups","SiteContributor", site.getTitle()+" Interface groups");
		
		// Same administrator setup as for MCC sites: the platform admin user becomes a member of
		// the new manager group.
		createGroup(siteShortName,"SiteProjectAdministrator","SiteManager", site.getTitle()+" Project Administrator");
    	String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
   		authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());
		
    	addEpcGroupsToInterfaceSite(siteShortName);
    	
        // Every interface group created above, including the accommodation groups, is added to the
        // project's SiteConsumer group. This happens only if a sub-project parent exists and its
        // consumer group is non-empty.
        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
        if (projectSiteInfo != null)
        {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
            if (StringUtils.isNotEmpty(projectConsumerGroup))
            {
               	
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "siteInterfaceContractors"));
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "siteInterfaceContractorObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "InterfaceCompanyAccommodationGroups"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "InterfaceContractorAccommodationGroups"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "InterfaceGroups"));
            }
        }
	}
}
