// Stand-in for the repository host: a site as the site service returns it.
package org.alfresco.service.cmr.site;

import org.alfresco.service.cmr.repository.NodeRef;

public interface SiteInfo
{
    NodeRef getNodeRef();

    String getShortName();

    String getSitePreset();

    String getTitle();

    String getDescription();

    SiteVisibility getVisibility();

    boolean getIsPublic();
}
