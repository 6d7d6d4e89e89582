// Stand-in for the repository host: locates the document library of the site that holds the source node.
package org.alfresco.repo.site;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.nodelocator.AbstractNodeLocator;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;

public class DocLibNodeLocator extends AbstractNodeLocator {

    public static final String NAME = "doclib";

    private SiteService siteService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    @Override
    public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {
        SiteInfo site = source == null ? null : siteService.getSite(source);
        return site == null ? null : siteService.getContainer(site.getShortName(), SiteService.DOCUMENT_LIBRARY);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
