/*
 * Looks up the project that a given site belongs to and returns a summary of that project's site
 * under the model key "project". A blank shortName or an unknown site gives an empty model rather
 * than an error. Resolving the owning project and reading its properties run as the system user.
 * When no owning project is found, the model is also left empty.
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetProjectFromSite extends DeclarativeWebScript implements
		InitializingBean {

	protected NodeService nodeService;
	protected SiteService siteService;
	protected ProjectService projectService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {

		Map<String, String> templateArgs = req.getServiceMatch()
				.getTemplateVars();

		final String shortname = templateArgs.get("shortName");
		
		
		Map<String, Object> result = new HashMap<String,Object>();
		
		// Only a non-empty shortName is looked up. Otherwise the empty map falls straight through
		// to the return.
		if (!StringUtils.isEmpty(shortname)) {
			
			// This first existence check runs as the caller, before any switch to system rights.
			if (siteService.getSite(shortname) == null) {
				return result;
			}
			
			String user = AuthenticationUtil.getFullyAuthenticatedUser();
			
			// The outer result is replaced by whatever map the system block builds, so an empty
			// map from inside still reaches the caller.
			result = AuthenticationUtil.runAsSystem(new RunAsWork<Map<String,Object>>() {
				
				
				public Map<String,Object> doWork() throws Exception {
				
					Map<String,Object> result = new HashMap<String,Object>();

					// The site is checked again, this time with system rights. A miss here also
					// yields an empty map.
					if(!siteService.hasSite(shortname)) {
						return result;
					}

					SiteInfo si = siteService.getSite(shortname);
					// Maps the site's short name to its owning project's short name. A null leaves
					// the map without a "project" entry.
					String projectShortName = projectService.getProject(shortname);
					if(projectShortName != null) {
						
						SiteInfo project  = siteService.getSite(projectShortName);
						
						// Every value is a String. Booleans go through String.valueOf, so isPublic
						// and disabled become "true" or "false". The phase is null when its
						// property is unset.
						Map<String,String> siteItem = new HashMap<String,String>();
						siteItem.put("description",project.getDescription());
						siteItem.put("isPublic",String.valueOf(project.getIsPublic()));
						siteItem.put("shortName",project.getShortName());
						siteItem.put("visibility",project.getVisibility().toString());
						siteItem.put("sitePreset",project.getSitePreset());
						siteItem.put("title",project.getTitle());
						
						// The url is built from the short name; for example, a project named alpha
						// gives /alfresco/s/api/sites/alpha.
						siteItem.put("url", "/alfresco/s/api/sites/" + project.getShortName());
						// disabled reflects only whether the project node carries the
						// disabled-site aspect.
						siteItem.put("disabled",String.valueOf(nodeService.hasAspect(project.getNodeRef(), LyseModel.ASPECT_DISABLED_SITE)));
						siteItem.put("phase",(String)nodeService.getProperty(project.getNodeRef(), LyseProjectModel.PROP_PROJECT_PHASE));
						result.put("project", siteItem);
						
					}

					return result;
				
				}
			});
			
			
		}

		return result;
	}

	/**
	 * Fails bean setup when either of the two asserted services is unset.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(nodeService);
		Assert.notNull(siteService);

	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

}
