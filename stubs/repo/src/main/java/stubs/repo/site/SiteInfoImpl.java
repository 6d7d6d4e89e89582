// Stand-in for the repository host: a site as read from its st:site node.
package stubs.repo.site;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;

public class SiteInfoImpl implements SiteInfo
{
    private final NodeRef nodeRef;
    private final String shortName;
    private final String sitePreset;
    private final String title;
    private final String description;
    private final SiteVisibility visibility;

    public SiteInfoImpl(NodeRef nodeRef, String shortName, String sitePreset, String title, String description,
            SiteVisibility visibility)
    {
        this.nodeRef = nodeRef;
        this.shortName = shortName;
        this.sitePreset = sitePreset;
        this.title = title;
        this.description = description;
        this.visibility = visibility;
    }

    @Override
    public NodeRef getNodeRef()
    {
        return nodeRef;
    }

    @Override
    public String getShortName()
    {
        return shortName;
    }

    @Override
    public String getSitePreset()
    {
        return sitePreset;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public SiteVisibility getVisibility()
    {
        return visibility;
    }

    @Override
    public boolean getIsPublic()
    {
        return visibility == SiteVisibility.PUBLIC;
    }

    @Override
    public String toString()
    {
        return shortName;
    }

    /** Two site infos are equal when they describe the same site node. */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof SiteInfo && nodeRef.equals(((SiteInfo) other).getNodeRef());
    }

    @Override
    public int hashCode()
    {
        return nodeRef.hashCode();
    }
}
