// Stand-in for the repository host: the site service as script code sees it.
package org.alfresco.repo.site.script;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;

public class ScriptSiteService
{
    private SiteService siteService;

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public Site getSite(String shortName)
    {
        SiteInfo siteInfo = siteService.getSite(shortName);
        return siteInfo == null ? null : new Site(siteInfo);
    }

    public Site[] getSites(String filter, String sitePresetFilter, int size)
    {
        List<Site> sites = new ArrayList<Site>();
        for (SiteInfo siteInfo : siteService.findSites(filter, sitePresetFilter, size))
        {
            sites.add(new Site(siteInfo));
        }
        return sites.toArray(new Site[sites.size()]);
    }
}
