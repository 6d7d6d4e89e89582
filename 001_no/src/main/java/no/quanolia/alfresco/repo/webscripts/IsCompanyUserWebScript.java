/*
 * Reports whether the caller belongs to a company group, plus whether the caller is an admin. With
 * a destination node it checks the site holding that node. Without one it checks a site named by
 * shortName, or else every site listed for the current user. Services are injected through setters
 * and the site, authority and project service are asserted at startup. executeImpl builds a
 * JSONObject under "result" in the template model.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.activiti.engine.impl.util.json.JSONObject;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authority.UnknownAuthorityException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class IsCompanyUserWebScript extends DeclarativeWebScript implements InitializingBean{
	
    protected AuthenticationService authenticationService;
    private SiteService siteService;
	private AuthorityService authorityService;
	private ProjectService projectService;
    private static final Logger LOG = Logger.getLogger(IsCompanyUserWebScript.class);

    public IsCompanyUserWebScript() {
        super();
    }
    
    public void setProjectService(ProjectService projectService){
    	this.projectService = projectService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
   	public void afterPropertiesSet() throws Exception {
   		Assert.notNull(this.siteService, "siteService");
   		Assert.notNull(this.authorityService, "authorityService");
   		Assert.notNull(this.projectService, "projectService");
   	}
       
   	@Override
   	protected Map<String, Object> executeImpl(WebScriptRequest req,
   			Status status, Cache cache) {
   		Map<String, Object> result = new HashMap<String, Object>();
   		
   		boolean isCompanyUser = false;
   		
   		String destination = req.getParameter("destination");
   		
   		SiteInfo site = null;
   		if(StringUtils.isNotBlank(destination)){
			final NodeRef destinationNodeRef = new NodeRef( destination);
			
			// The lookup runs as the system user, so a node the caller cannot read still resolves
			// to its site.
			site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
				public SiteInfo doWork() throws Exception {
					SiteInfo site = siteService.getSite(destinationNodeRef);
					return site;
				}
			});
   		}
   		// This fallback is taken when no site came from destination, either because the parameter
   		// was blank or because the node is outside any site. It checks only the given shortName
   		// site, or else every site from listSites for the current user, and stops at the first
   		// site whose company groups contain the caller.
   		if(site == null){
   			final String currentUser = this.authenticationService.getCurrentUserName();
   			 List<SiteInfo> sites = null;
   			if(req.getParameter("shortName") != null){
   				sites = Collections.singletonList(siteService.getSite(req.getParameter("shortName")));
   			}else{
   				sites = siteService.listSites(currentUser);
   			}
   			for (SiteInfo tmpSite : sites) {
   				try {
   					List<String> companyGroups = this.projectService.getCompanyGroups(tmpSite.getShortName());
   					// One matching site is enough: the break leaves the loop as soon as
   					// isCompanyUser becomes true.
   					if(this.projectService.isSiteGroupMember(companyGroups)){
   						isCompanyUser = true;
   						break;
   					}
				} catch (UnknownAuthorityException e) {
					LOG.warn(e, e);
				}
			}
   		}else if(!"ps-site".equals(site.getSitePreset())){
   			List<String> allCompanyGroups = this.projectService.getAllCompanyGroups(site.getShortName());
   			if(this.projectService.isSiteGroupMember(allCompanyGroups)){
   				isCompanyUser = true;
   			}
   		}
   		
   		// The admin flag is independent of the company check. For example, an admin with no
   		// company group gets {"isCompanyUser": false, "isAdminUser": true}.
   		JSONObject users = new JSONObject().put("isCompanyUser", isCompanyUser);
   		users.put("isAdminUser", this.authorityService.isAdminAuthority(this.authenticationService.getCurrentUserName()));
   		result.put("result", users);
   		
   		return result;
   	}
   	
   	
}
