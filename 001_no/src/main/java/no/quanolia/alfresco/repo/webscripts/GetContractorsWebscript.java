/*
 * Lists the sibling sites that sit under the same parent project as a given site, choosing
 * siblings by site preset. executeImpl resolves the site from the siteShortName URL variable and
 * finds the parent project through the association that matches the site's preset. It then walks
 * the project's sub-project associations, keeps siblings whose preset is in the wanted set, and
 * returns title and name pairs under contractors. getContractors and its helpers
 * getParentProjectSite and desiredPreset repeat this lookup for interface and civil sites and
 * return node refs instead; executeImpl does not call them.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetContractorsWebscript extends DeclarativeWebScript {
	private NodeService nodeService;
	private SiteService siteService;
	
	/**
	 * Instance logger that getParentProjectSite uses to report a site with no parent project.
	 */
	Logger log = Logger.getLogger(GetContractorsWebscript.class);



	/**
	 * Gets the parent project site of the site
	 * @param site
	 * @return The noderef if the parent exists, null otherwise
	 */
	private NodeRef getParentProjectSite(SiteInfo site) {
		NodeRef siteNodeRef = site.getNodeRef();

		List<AssociationRef> sourceAssocs = null;
		// The association type depends on the preset: interface sites hang off the project through
		// the interface association, and civil sites through the civil association.
		if ("interface-site".equals(site.getSitePreset())) {
			sourceAssocs = nodeService.getSourceAssocs(siteNodeRef, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
		} else if ("civil-site".equals(site.getSitePreset())) {
			sourceAssocs = nodeService.getSourceAssocs(siteNodeRef, LyseProjectModel.ASSOC_CIVIL_PROJECT);
		}

		NodeRef projectNodeRef = null;
		// The project is the source end of the association; when there are several, the last one
		// iterated wins.
		for (AssociationRef assocRef : sourceAssocs) {
			projectNodeRef = assocRef.getSourceRef();
		}
		
		if (projectNodeRef == null) {
			log.error("Could not find parent project site for site: " + site.getShortName());
			return null;
		}
		return projectNodeRef;
	}
	
	/**
	 * Maps the site's preset to the preset of the sibling sites wanted. Interface sites want
	 * contractor-project, civil sites want epc-engineering-site, and other presets give null.
	 */
	private String desiredPreset(SiteInfo site) {
		String presetToFetch = null;
		
		if ("interface-site".equals(site.getSitePreset())) {
			presetToFetch = "contractor-project";
		} else if ("civil-site".equals(site.getSitePreset())) {
			presetToFetch = "epc-engineering-site";
		}
		return presetToFetch;
	}

	/**
	 * Gets all the contractors from the siblings of of the site passed to it
	 * Requires that the site passed to it is an interface site or a civil site 
	 * @param site
	 * @return
	 */
	public List<NodeRef> getContractors(SiteInfo site) {
		List<NodeRef> result = new ArrayList<NodeRef>();

		NodeRef projectNodeRef = getParentProjectSite(site);
		List<AssociationRef> sites;
		if (projectNodeRef != null) {
			sites = nodeService.getTargetAssocs(projectNodeRef, LyseProjectModel.ASSOC_SUB_PROJECT);
			for (AssociationRef associationRef : sites) {
				NodeRef siteRef = associationRef.getTargetRef();

				// The stored preset property is compared with the wanted preset string, so a
				// sibling without a preset property is skipped.
				if (!desiredPreset(site).equals(nodeService.getProperty(siteRef, SiteModel.PROP_SITE_PRESET))) {
					continue;
				}
				result.add(siteRef);
				
			}
		}
		return result;
	}

	/**
	 * If interface site has a parent project site, return all sibling site of interface document
	 * Sites returned have short name
	 */
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		
		List<LabelValueBean> contractors = new ArrayList<LabelValueBean>();
		Map<String, Object> result = new HashMap<String, Object>();

		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String siteShortName = templateVars.get("siteShortName");
		String queryList = req.getParameter("queryList");

		SiteInfo site = siteService.getSite(siteShortName);
		NodeRef interfaceNode = site.getNodeRef();

		List<AssociationRef> sourceAssocs = null;
		// These preset sets differ from desiredPreset: interface sites here also accept
		// epc-engineering-site, and mcc sites accept contractor-project. Any other preset leaves
		// the set empty and sourceAssocs null, which gives an empty contractors list.
		Set<String> presetsToFetch = new HashSet<String>();
		if ("interface-site".equals(site.getSitePreset())) {
			sourceAssocs = nodeService.getSourceAssocs(interfaceNode, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			presetsToFetch.add("contractor-project");
			presetsToFetch.add("epc-engineering-site");
		} else if ("civil-site".equals(site.getSitePreset())) {
			sourceAssocs = nodeService.getSourceAssocs(interfaceNode, LyseProjectModel.ASSOC_CIVIL_PROJECT);
			presetsToFetch.add("epc-engineering-site");
		} else if ("mcc-site".equals(site.getSitePreset())) {
			sourceAssocs = nodeService.getSourceAssocs(interfaceNode, LyseProjectModel.ASSOC_MCC_PROJECT);
			presetsToFetch.add("contractor-project");
		}
		NodeRef projectNodeRef = null;
		if(sourceAssocs != null) {
			for (AssociationRef assocRef : sourceAssocs) {
				projectNodeRef = assocRef.getSourceRef();
			}
		}
		
		List<AssociationRef> epcSites;
		if (projectNodeRef != null) {
			epcSites = nodeService.getTargetAssocs(projectNodeRef, LyseProjectModel.ASSOC_SUB_PROJECT);

			for (AssociationRef epcSite : epcSites) {
				NodeRef epcNodeRef = epcSite.getTargetRef();

				// Example: for a civil-site, a sibling with preset contractor-project fails the
				// contains check and is left out, while an epc-engineering-site sibling is added.
				if (!presetsToFetch.contains(nodeService.getProperty(epcNodeRef, SiteModel.PROP_SITE_PRESET))) {
					continue;
				}

				String name = (String)nodeService.getProperty(epcNodeRef, ContentModel.PROP_NAME);
				String title = (String)nodeService.getProperty(epcNodeRef, ContentModel.PROP_TITLE);
				// Each entry is built from the sibling's cm:title and cm:name, in that order.
				LabelValueBean lvb = new LabelValueBean(title, name);

				contractors.add(lvb);
			}
			// Only the exact string "true" in queryList adds the project's civil-project
			// association targets. These are not filtered by preset and come after the
			// preset-matched siblings.
			if("true".equals(queryList)) {
				List<AssociationRef> civilSites = nodeService.getTargetAssocs(projectNodeRef, LyseProjectModel.ASSOC_CIVIL_PROJECT);
				
				for (AssociationRef civilSite : civilSites) {
					NodeRef civilNodeRef = civilSite.getTargetRef();
					String name = (String)nodeService.getProperty(civilNodeRef, ContentModel.PROP_NAME);
					String title = (String)nodeService.getProperty(civilNodeRef, ContentModel.PROP_TITLE);
					LabelValueBean lvb = new LabelValueBean(title, name);
					
					contractors.add(lvb);
				}
			}
		}
		
		result.put("contractors", contractors);
		return result;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
}
