// Stand-in for the repository host: the web script that lists a site's links.
package org.alfresco.repo.web.scripts.links;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.query.PagingRequest;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * URL template variable {@code site}; optional parameter {@code pageSize}. Model: {@code links}
 * (one map per link, see {@link #renderLink(LinkInfo)}), {@code siteId}, {@code total}.
 */
public class LinksListGet extends DeclarativeWebScript {

    protected NodeService nodeService;
    protected LinksService linksService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setLinksService(LinksService linksService) {
        this.linksService = linksService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        String site = req.getServiceMatch().getTemplateVars().get("site");
        if (site == null) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "No site given");
        }
        String pageSize = req.getParameter("pageSize");
        int maxItems = pageSize == null ? Integer.MAX_VALUE : Integer.parseInt(pageSize);
        List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
        for (LinkInfo link : linksService.listLinks(site, new PagingRequest(maxItems)).getPage()) {
            links.add(renderLink(link));
        }
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("siteId", site);
        model.put("links", links);
        model.put("total", links.size());
        return model;
    }

    /** The model of one link: {@code nodeRef}, {@code name}, {@code title}, {@code description}, {@code url}, {@code internal}. */
    protected Map<String, Object> renderLink(LinkInfo link) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("link", link);
        result.put("nodeRef", link.getNodeRef().toString());
        result.put("name", link.getSystemName());
        result.put("title", link.getTitle());
        result.put("description", link.getDescription());
        result.put("url", link.getURL());
        result.put("internal", link.isInternal());
        return result;
    }
}
