/*
 * Brings existing civil and HSE sites up to date with extra groups. applyInternal lists each child
 * of the sites folder by XPath and acts on it according to its site preset. ProjectService creates
 * a Company HSE group on civil sites and adds EPC groups to HSE sites. Sites with any other preset
 * are left untouched, and the returned message reports how many sites were handled.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Updates groups and permissions of existing civil and HSE sites
 * 
 */
public class UpdateSiteGroupsPatch extends AbstractPatch
{

    private static final String MSG_SUCCESS = "patch.updateSiteGroupsPatch.result";
    private SiteService siteService;
    private ProjectService projectService;

    @Override
    protected String applyInternal() throws Exception
    {
        // Adds one for each civil or HSE site handled, not one for each group created.
        int sitesChanged = 0;
        // find all sites against the node service
        List<NodeRef> res = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                "/app:company_home/st:sites/*", null, namespaceService, false);

        for (NodeRef site : res)
        {
            String siteShortName = siteService.getSiteShortName(site);

            // Create new group and set permissions
            if (("civil-site").equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET)))
            {
                // The group's display name is the site title followed by " Company HSE"; for
                // example, a site titled North Dam gets North Dam Company HSE. The other arguments
                // are passed to ProjectService as literals.
                projectService.createGroup(siteShortName, "SiteCompanyHSE", "SiteContributor",
                        siteService.getSite(site).getTitle() + " Company HSE");
                sitesChanged++;
            }

            // Add EPC groups to HSE sites
            if (("hse-site").equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET)))
            {
                // The group work for HSE sites is done entirely inside ProjectService, keyed by
                // the site short name.
                projectService.addEpcGroupsToHseSite(siteShortName);
                sitesChanged++;
            }
        }

        return I18NUtil.getMessage(MSG_SUCCESS, sitesChanged);
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }
}
