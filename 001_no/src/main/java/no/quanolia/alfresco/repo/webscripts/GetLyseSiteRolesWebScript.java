/*
 * Lists the role names a site can assign, under "siteRoles", for the site named in the URL's
 * "shortname" template variable. getSiteRoles picks a fixed list for each known site preset and
 * falls back to the site service's own roles for any other preset. Every list begins with the
 * entry "None".
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetLyseSiteRolesWebScript extends DeclarativeWebScript {

    private SiteService siteService;	
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		
		// Only one entry is ever put, so the small capacity with load factor 1.0 avoids a resize.
		Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();

		// This key must match the variable name in the web script's URL template.
		String siteShortName = templateVars.get("shortname");
		model.put("siteRoles", getSiteRoles(siteShortName));

        return model;
	}

	/**
	 * Public so it can be called outside a request. The result is a new mutable list whose order
	 * is the order the roles are added here. Counting "None", the sizes are: contractor-project
	 * 18, mcc-site 7, civil-site 17, epc-engineering-site 18, hse-site 7, interface-site 4,
	 * ps-site 6.
	 */
	public List<String> getSiteRoles(String siteShortName)
    {
        SiteInfo site = siteService.getSite(siteShortName);
        List<String> lyseRoles = new ArrayList<String>();
        // "None" is added before any branch, so it is always the first option whatever the preset.
        lyseRoles.add("None");
        
        // Comparing with the constant first means a null preset matches none of the branches and
        // takes the fallback.
        if ("contractor-project".equals(site.getSitePreset())) {
            lyseRoles.add("SiteCompanyBase");            
            lyseRoles.add("SiteCompanyRep");
            lyseRoles.add("SiteCompanyTech");
            lyseRoles.add("SiteCompanyOnSite");
            lyseRoles.add("SiteCompanyHSE");
            lyseRoles.add("SiteCompanyObs");
            lyseRoles.add("SiteCompanyComm");
            lyseRoles.add("SiteContractorBase");            
            lyseRoles.add("SiteContractorRep");
            lyseRoles.add("SiteContractorTech");
            lyseRoles.add("SiteContractorOnSite");
            lyseRoles.add("SiteContractorHSE");
            lyseRoles.add("SiteContractorObs");
            lyseRoles.add("SiteContractorComm");
            lyseRoles.add("SiteUnosysAdministrator");
            lyseRoles.add("SiteProjectAdministrator");
            lyseRoles.add("SiteProjectController");
        } else if ("mcc-site".equals(site.getSitePreset())){
            lyseRoles.add("SiteMCCCompanyMC");
            lyseRoles.add("SiteMCCCompanyBase");
            lyseRoles.add("SiteMCCCompanyObs");
            lyseRoles.add("SiteMCCCompanyTech");
            lyseRoles.add("SiteMCCProjectAdmin");
            lyseRoles.add("SiteMCCSafetyManagers");
        } else if ("civil-site".equals(site.getSitePreset())){
        	lyseRoles.add("SiteCompanyBase");
            lyseRoles.add("SiteCompanyRep");
            lyseRoles.add("SiteCompanyConstructionManagement");
            lyseRoles.add("SiteCompanyComm");
            lyseRoles.add("SiteContractorBase");            
            lyseRoles.add("SiteContractorRep");
            lyseRoles.add("SiteContractorOnSite");
            lyseRoles.add("SiteContractorHSE");
            lyseRoles.add("SiteContractorComm");
            lyseRoles.add("SiteContractorConstructionManagement");
        	lyseRoles.add("SiteContractorObs");
        	lyseRoles.add("SiteCompanyObs");
        	lyseRoles.add("SiteProjectAdministrator");
        	lyseRoles.add("SiteProjectController");
        	lyseRoles.add("SiteCivilContractorEnvResp");
        	lyseRoles.add("SiteCompanyHSE");
        } else if ("epc-engineering-site".equals(site.getSitePreset())) {
        	lyseRoles.add("SiteCompanyBase");            
            lyseRoles.add("SiteCompanyRep");
            lyseRoles.add("SiteCompanyTech");
            lyseRoles.add("SiteCompanyOnSite");
            lyseRoles.add("SiteCompanyHSE");
            lyseRoles.add("SiteCompanyComm");
            lyseRoles.add("SiteCompanyObs");
            lyseRoles.add("SiteContractorBase");            
            lyseRoles.add("SiteContractorRep");
            lyseRoles.add("SiteContractorTech");
            lyseRoles.add("SiteContractorOnSite");
            lyseRoles.add("SiteContractorHSE");
            lyseRoles.add("SiteContractorObs");
            lyseRoles.add("SiteContractorComm");
            lyseRoles.add("SiteUnosysAdministrator");
            lyseRoles.add("SiteProjectController");
            lyseRoles.add("SiteProjectAdministrator");
		} else if ("hse-site".equals(site.getSitePreset())) {
			lyseRoles.add("SiteCompanyRep");
			lyseRoles.add("SiteHSECompanyEnv");
			lyseRoles.add("SiteHSECompanySafetyCoordinator");
			lyseRoles.add("SiteHSEContractorSafety");
			lyseRoles.add("SiteHSEPrincipalEnterprise");
			lyseRoles.add("SiteProjectAdministrator");
		} else if ("interface-site".equals(site.getSitePreset())) {
			lyseRoles.add("InterfaceCompanyAccommodationGroups");
			lyseRoles.add("InterfaceContractorAccommodationGroups");
			lyseRoles.add("SiteProjectAdministrator");
		} else if ("ps-site".equals(site.getSitePreset())) {
			lyseRoles.add("SiteCompanyBase");
			lyseRoles.add("SitePSProjectManager");
			lyseRoles.add("SitePSProjectTeam");
			lyseRoles.add("SiteProjectAdministrator");
			lyseRoles.add("SiteUnosysAdministrator");
        } else {
            // Unknown presets get the site service's standard roles for this site, appended after
            // "None".
            List<String> roles = siteService.getSiteRoles(siteShortName);
            for (String role : roles) {
                lyseRoles.add(role);
            }
        }
        
        return lyseRoles;
    }
	/**
	 * Set the site service
	 * 
	 * @param siteService   the site service
	 */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
}
