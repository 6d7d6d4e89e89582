// Stand-in for the repository host: the site service class the module casts the siteService bean to.
package org.alfresco.repo.site;

import org.alfresco.service.cmr.site.SiteService;

public abstract class SiteServiceImpl implements SiteService
{
}
