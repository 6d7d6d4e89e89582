/*
 * Web script that builds the links dashlet model for one site. It fetches all links of the site
 * named by the site template variable, skips links whose node has the hidden aspect, and keeps
 * only those whose stored URL points at a data list or a query list page. Each group becomes
 * DatalistLinkBean entries, is sorted on its own with the bean's shared comparator, and is then
 * appended to the single links list, data lists first. Both injected services must be set before a
 * request runs.
 */
package no.quanolia.alfresco.repo.web.scripts.links;

import java.util.ArrayList;
import java.util.Collections;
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

public class ListLinksDashletGet extends DeclarativeWebScript {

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
        // These substrings classify a link by its URL; a URL that contains neither is left out of
        // the result.
        String urlPatternQL = "/query-lists?list=";
        String urlPatternDL = "/data-lists?list=";
        
        // Build results
        Map<String, Object> result = new HashMap<String, Object>();
        // A page size of Integer.MAX_VALUE asks for every link of the site in one page, so getPage
        // holds the full list.
        PagingResults<LinkInfo> listLinks = this.linksService.listLinks(siteShortName, new PagingRequest(Integer.MAX_VALUE));
        List<LinkInfo> links =  listLinks.getPage();
        List<DatalistLinkBean> dlLinksResult = new ArrayList<DatalistLinkBean>();
        List<DatalistLinkBean> qlLinksResult = new ArrayList<DatalistLinkBean>();
        List<DatalistLinkBean> linksResult = new ArrayList<DatalistLinkBean>();
        
        for (LinkInfo link: links) {
            NodeRef linkNodeRef = link.getNodeRef();
            if (!nodeService.hasAspect(linkNodeRef, ContentModel.ASPECT_HIDDEN)) {
                // The URL used for classifying is read from the node's property, while the bean
                // below stores link.getURL().
                String linkUrl = (String)nodeService.getProperty(linkNodeRef, LinksModel.PROP_URL);
                if (StringUtils.contains(linkUrl, urlPatternDL)) {
                    dlLinksResult.add(new DatalistLinkBean(link.getTitle(), link.getURL(), link.getDescription()));
                    // The continue keeps a URL that contains both patterns in the data list group
                    // only. Example: a URL ending in data-lists?list=a goes to dlLinksResult, one
                    // ending in query-lists?list=b goes to qlLinksResult, and one ending in page/x
                    // is dropped.
                    continue;
                }
                 if (StringUtils.contains(linkUrl, urlPatternQL)) {
                    qlLinksResult.add(new DatalistLinkBean(link.getTitle(), link.getURL(), link.getDescription()));
                }
            }
        }
        
        Collections.sort(dlLinksResult, DatalistLinkBean.DatalistLinkBeanComparator);
        Collections.sort(qlLinksResult, DatalistLinkBean.DatalistLinkBeanComparator);
        
        // Data list links first, then query list links
        if (!dlLinksResult.isEmpty())
            linksResult.addAll(dlLinksResult);
        if (!qlLinksResult.isEmpty())
            linksResult.addAll(qlLinksResult);
        result.put("links", linksResult);
        
        return result;
    }

}
