// Stand-in for the repository host: a site as script code sees it.
package org.alfresco.repo.site.script;

import org.alfresco.service.cmr.site.SiteInfo;

public class Site
{
    private final SiteInfo siteInfo;

    public Site(SiteInfo siteInfo)
    {
        this.siteInfo = siteInfo;
    }

    public String getShortName()
    {
        return siteInfo.getShortName();
    }

    public String getVisibility()
    {
        return siteInfo.getVisibility().toString();
    }
}
