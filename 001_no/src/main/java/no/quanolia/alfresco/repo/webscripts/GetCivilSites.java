/*
 * Serves the node refs of the civil sites that belong to the project owning the site of a
 * requested node. executeImpl reads the nodeRef parameter. getCivilSites then finds the project
 * site from the containing site's preset, and ProjectService supplies that project's civil sites.
 * Their node refs are returned as strings under the model key civilSites.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetCivilSites extends DeclarativeWebScript {

	private SiteService siteService;
	private ProjectService projectService;
	private NodeService nodeService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> model = new HashMap<String, Object>();
		String nodeRefParam = req.getParameter("nodeRef");
		NodeRef nodeRef = null;
		// Without a nodeRef parameter the model holds an empty string under civilSites instead of
		// a list, so the template must accept either shape.
		if (nodeRefParam == null) {
			model.put("civilSites", "");
			return model;
		} else {
			nodeRef = new NodeRef(nodeRefParam);
		}
		model.put("civilSites", getCivilSites(nodeRef));
		return model;
	}

	private List<String> getCivilSites(NodeRef nodeRef) {
		List<String> civilSiteNodeRefs = new ArrayList<String>();
		SiteInfo site = siteService.getSite(nodeRef);
		SiteInfo projectSite = null;
		// A lyse-project site is its own project. An mcc-site is reached from its project through
		// the source side of the MCC project association. Any other preset yields an empty list.
		if ("lyse-project".equals(site.getSitePreset())) {
			projectSite = site;
		} else if ("mcc-site".equals(site.getSitePreset())) {
			// Only the first source association is followed, and getSite on its source node gives
			// the site that contains it.
			projectSite = siteService.getSite(nodeService.getSourceAssocs(site.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT).get(0).getSourceRef());
		} else {
			return civilSiteNodeRefs;
		}
		List<SiteInfo> civilSites = projectService.getCivilSites(projectSite);
		for (SiteInfo civilSite : civilSites) {
			civilSiteNodeRefs.add(civilSite.getNodeRef().toString());
		}
		return civilSiteNodeRefs;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

}
