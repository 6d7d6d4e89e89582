/*
 * Sets the visibility property of each project or standard site node directly under the sites
 * folder to private, and logs the short name of each changed site. Nodes of any other type are
 * skipped. The plain-text result reports how many sites were set, which includes sites that were
 * already private.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.apache.log4j.Logger;

public class SitesPrivateVisibility extends AbstractPatch {
	private static final Logger LOG = Logger.getLogger(SitesPrivateVisibility.class);

	
	private SiteService siteService;

	@Override
	protected String applyInternal() throws Exception {
		int sitesChanged = 0;
		
		List<NodeRef> res = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), "/app:company_home/st:sites/*", null, namespaceService, false);
		
		LOG.info("Setting visibility for the following sites to private:");
		for (NodeRef site:res) {
			if ( !nodeService.getType(site).equals(LyseProjectModel.TYPE_PROJECT)
					&& !nodeService.getType(site).equals(SiteModel.TYPE_SITE)) {
				continue;
			}
			
			// The property is written straight through the node service and stores the enum's
			// string form.
			nodeService.setProperty(site, SiteModel.PROP_SITE_VISIBILITY, SiteVisibility.PRIVATE.toString());
			
			LOG.info(siteService.getSite(site).getShortName());
			
			sitesChanged++;
		}
		return "Set " + sitesChanged + " sites' visibility to private";
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
}
