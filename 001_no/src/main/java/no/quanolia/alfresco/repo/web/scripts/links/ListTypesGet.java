/*
 * Web script that returns a site's visible links filtered by the list type named in the linkType
 * request parameter, as beans sorted by label. The site comes from the site template variable. All
 * links are fetched in one page and hidden ones are skipped. Each remaining link whose stored URL
 * contains the pattern for the requested type becomes a DatalistLinkBean built from its title, URL
 * and description.
 */
package no.quanolia.alfresco.repo.web.scripts.links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.DatalistLinkBean;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class ListTypesGet extends DeclarativeWebScript {

    protected LinksService linksService;
    protected NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    public void setLinksService(LinksService linksService) {
        this.linksService = linksService;
    }
    
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        
        // Get parameters
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String siteShortName = templateVars.get("site");
        String requestedLinkType = req.getParameter("linkType");
        // The value datalist selects the data-list pattern and querylist selects the query-list
        // one. For a missing or other value the pattern stays empty, and commons-lang contains
        // finds an empty search string in any non-null URL, so every visible link with a URL is
        // kept.
        String urlPattern = "";
        if (StringUtils.isNotEmpty(requestedLinkType)) {
            if ("datalist".equals(requestedLinkType)) {
                urlPattern = "/data-lists?list=";
            } else if ("querylist".equals(requestedLinkType)) {
                urlPattern = "/query-lists?list=";
            }
        }
        
        // Build results
        Map<String, Object> result = new HashMap<String, Object>();
        PagingResults<LinkInfo> listLinks = this.linksService.listLinks(siteShortName, new PagingRequest(Integer.MAX_VALUE));
        List<LinkInfo> links =  listLinks.getPage();
        List<DatalistLinkBean> linksResult = new ArrayList<DatalistLinkBean>();
        
        for (LinkInfo link: links) {
            NodeRef linkNodeRef = link.getNodeRef();
            if (!nodeService.hasAspect(linkNodeRef, ContentModel.ASPECT_HIDDEN)) {
                // Filtering uses the URL stored on the node, while the bean keeps link.getURL().
                String linkUrl = (String)nodeService.getProperty(linkNodeRef, LinksModel.PROP_URL);
                if (StringUtils.contains(linkUrl, urlPattern)) {
                    linksResult.add(new DatalistLinkBean(link.getTitle(), link.getURL(), link.getDescription()));
                }
            }
        }
        
        Collections.sort(linksResult, new Comparator<DatalistLinkBean>() {
            @Override
            public int compare(DatalistLinkBean lvb1, DatalistLinkBean lvb2) {
                String label1 = lvb1.getLabel();
                String label2 = lvb2.getLabel();
                // Labels are compared with String.compareTo. A null first label sorts before a
                // non-null second one, and two null labels count as equal.
                return (label1!=null ? label1.compareTo(label2) : (label2!=null ? -1 : 0)); 
            }});
        result.put("links", linksResult);
        
        return result;
    }

}
