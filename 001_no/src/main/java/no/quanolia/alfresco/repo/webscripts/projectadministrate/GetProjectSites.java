/*
 * Lists the sub-project sites of a project that the caller is a member of, sorted by short name
 * under the model key "items". The shortName template variable must name an existing site, or a
 * 404 is thrown. Each sub-project is read as the system user in its own run-as block and turned
 * into a map of display strings. Sites where the caller is not a member come back as null and are
 * dropped before sorting.
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.preference.PreferenceService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetProjectSites extends DeclarativeWebScript implements
		InitializingBean {

	protected NodeService nodeService;
	protected SiteService siteService;
	protected PreferenceService preferenceService;
	protected ProjectService projectService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {

		Map<String, Object> result = new HashMap<String,Object>();
		List<Map<String,String>> items = new ArrayList<Map<String,String>>();

		Map<String, String> templateArgs = req.getServiceMatch()
				.getTemplateVars();
		final String project = templateArgs.get("shortName");
		// Captured as the real caller before any system block. Membership inside the blocks is
		// tested against this name, not the system user.
		final String user = AuthenticationUtil.getFullyAuthenticatedUser();

		if(StringUtils.isEmpty(project)) {
			throw new WebScriptException(HttpServletResponse.SC_NOT_FOUND, "Project not found!");
		}

		SiteInfo projectSite = siteService.getSite(project);
		if (projectSite == null) {
			throw new WebScriptException(HttpServletResponse.SC_NOT_FOUND, "Project not found!");
		}
		
		// Sub-projects are fetched by the project site's own short name. An empty set leaves items
		// empty.
		Set<String> sites = projectService.getSubProjects(projectSite.getShortName());
		for(final String shortName : sites) {
			
			// Each site gets its own system block, so its properties can be read whatever the
			// caller's permissions are.
			Map<String,String> siteItem = AuthenticationUtil.runAsSystem(new RunAsWork<Map<String,String>>() {
				
				
				public Map<String,String> doWork() throws Exception {
				

					SiteInfo site = siteService.getSite(shortName);

					// isMember with the captured user decides inclusion. A non-member's site
					// yields null instead of a map.
					if (siteService.isMember(site.getShortName(), user)) {

						// Add item
						Map<String,String> siteItem = new HashMap<String,String>();
						siteItem.put("description",site.getDescription());
						siteItem.put("isPublic",String.valueOf(site.getIsPublic()));
						siteItem.put("shortName",site.getShortName());
						siteItem.put("visibility",site.getVisibility().toString());
						siteItem.put("sitePreset",site.getSitePreset());
						siteItem.put("title",site.getTitle());
						
						siteItem.put("url", "/alfresco/s/api/sites/" + site.getShortName());
						siteItem.put("disabled",String.valueOf(nodeService.hasAspect(site.getNodeRef(), LyseModel.ASPECT_DISABLED_SITE)));
						// The phase entry is null when the property is unset on the site node.
						siteItem.put("phase",(String)nodeService.getProperty(site.getNodeRef(), LyseProjectModel.PROP_PROJECT_PHASE));
						return siteItem;
					}
					
					return null;
				}
			
			});
			
			// Null items from non-member sites are filtered out here, so the list holds only
			// complete maps.
			if(siteItem != null) {
				items.add(siteItem);
			}

		}
		
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha", because uppercase
		// letters have lower code points than lowercase ones.
		Collections.sort(items, new Comparator<Map<String, String>>() {

			public int compare(Map<String, String> o1,
					Map<String, String> o2) {

				return o1.get("shortName").compareTo(o2.get("shortName"));
			}
		});
		
		result.put("items", items);

		return result;
	}

	/**
	 * Fails bean setup when any of the four asserted services is unset.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(nodeService);
		Assert.notNull(siteService);
		Assert.notNull(preferenceService);
		Assert.notNull(projectService);

	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setPreferenceService(PreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

}
