/*
 * Answers two questions for the current request: is the caller in the company base group of the
 * site holding a given node, and is the caller an admin. Spring injects the services through the
 * setters, and afterPropertiesSet stops startup when the site, authority or project service is
 * missing. executeImpl resolves the site as the system user and asks ProjectService for the group
 * name and for membership. It returns both flags in a JSONObject stored under "result" in the
 * template model.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.activiti.engine.impl.util.json.JSONObject;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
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

public class IsCompanyBaseUserWebScript extends DeclarativeWebScript implements InitializingBean{
	
    protected AuthenticationService authenticationService;
    private SiteService siteService;
	private AuthorityService authorityService;
	private ProjectService projectService;
    private static final Logger LOG = Logger.getLogger(IsCompanyBaseUserWebScript.class);

    public IsCompanyBaseUserWebScript() {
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
   		// These asserts run once after injection, so a missing bean fails at context startup
   		// rather than on the first request.
   		Assert.notNull(this.siteService, "siteService");
   		Assert.notNull(this.authorityService, "authorityService");
   		Assert.notNull(this.projectService, "projectService");
   	}
       
   	@Override
   	protected Map<String, Object> executeImpl(WebScriptRequest req,
   			Status status, Cache cache) {
   		Map<String, Object> result = new HashMap<String, Object>();
   		
   		boolean isCompanyBaseUser = false;
   		
   		String destination = req.getParameter("destination");
   		
   		SiteInfo site = null;
   		if(StringUtils.isNotBlank(destination)){
			final NodeRef destinationNodeRef = new NodeRef( destination);
			
			// The site lookup runs as the system user, so it succeeds even when the caller cannot
			// read the node or its site.
			site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
				public SiteInfo doWork() throws Exception {
					SiteInfo site = siteService.getSite(destinationNodeRef);
					return site;
				}
			});
   		}
   		// Nodes outside any site give a null site, and sites with the "ps-site" preset are
   		// skipped, so both answer false. Otherwise the one-argument isSiteGroupMember decides on
   		// the company base group.
   		if(site != null && !"ps-site".equals(site.getSitePreset())){
   			String companyBaseGroup = this.projectService.getCompanyBaseGroup(site.getShortName());
   			if(this.projectService.isSiteGroupMember(companyBaseGroup)){
   				isCompanyBaseUser = true;
   			}
   		}
   		
   		// The admin flag does not depend on destination. For example, a non-admin in the base
   		// group gets {"isCompanyBaseUser": true, "isAdminUser": false}.
   		JSONObject users = new JSONObject().put("isCompanyBaseUser", isCompanyBaseUser);
   		users.put("isAdminUser", this.authorityService.isAdminAuthority(this.authenticationService.getCurrentUserName()));
   		result.put("result", users);
   		
   		return result;
   	}
   	
   	
}
