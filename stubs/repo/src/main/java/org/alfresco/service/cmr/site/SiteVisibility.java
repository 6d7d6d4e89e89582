// Stand-in for the repository host: visibility of a site.
package org.alfresco.service.cmr.site;

public enum SiteVisibility
{
    PUBLIC, MODERATED, PRIVATE
}
