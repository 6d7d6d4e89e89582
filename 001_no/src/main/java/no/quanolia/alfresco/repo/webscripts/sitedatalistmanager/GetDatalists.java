/*
 * Builds one list from three sources. The first is each datalist under the site's "dataLists"
 * container. The second is a placeholder for each configured datalist type of the site preset that
 * has no list yet. The third is each query list for the site preset that has a link node. Every
 * entry is a string-only map with the same keys, including a "hidden" flag. The merged list is
 * sorted by name. The model also carries an admin flag for the current user and the container's
 * node reference.
 */
package no.quanolia.alfresco.repo.webscripts.sitedatalistmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.QueryListBean;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Will return a list of the datalists in a site together with possible datalists for site.
 */
public class GetDatalists extends DeclarativeWebScript implements InitializingBean
{

    // Dependencies
    NodeService nodeService;
    SiteService siteService;
    ProjectService projectService;
    AuthorityService authorityService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req,
            Status status, Cache cache)
    {

        // URL arguments
        Map<String, String> templateArgs = req.getServiceMatch()
                .getTemplateVars();
        // site short name
        String shortName = templateArgs.get("shortname");
        // Collects the item type of each existing datalist, so that the configured-types loop can
        // skip types already present in the site.
        List<String> addedLists = new ArrayList<String>();
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        // If the site has no "dataLists" container this is null. The loop then sees an empty list,
        // and "container" in the model is null.
        NodeRef dataListsContainer = siteService.getContainer(shortName,
                "dataLists");
        // Get data lists
        List<ChildAssociationRef> dataLists = dataListsContainer != null ? nodeService
                .getChildAssocs(dataListsContainer) : Collections
                .<ChildAssociationRef> emptyList();
        for (ChildAssociationRef dataList : dataLists)
        {
            Map<String, String> listItem = new HashMap<String, String>();
            // Properties are read once per list; a property that is not set gives null in the item
            // map.
            Map<QName, Serializable> props = nodeService
                    .getProperties(dataList.getChildRef());
            listItem.put("name", (String) props.get(ContentModel.PROP_NAME));
            listItem.put("title",
                    (String) props.get(ContentModel.PROP_TITLE));
            listItem.put("description",
                    (String) props.get(ContentModel.PROP_DESCRIPTION));
            listItem.put("nodeRef", dataList.getChildRef().toString());
            listItem.put("type", (String) props
                    .get(DataListModel.PROP_DATALIST_ITEM_TYPE));
            // The hidden flag is the string "true" or "false", taken from the hidden aspect,
            // because item maps hold only strings.
            listItem.put("hidden", nodeService
                    .getAspects(dataList.getChildRef()).contains(
                            ContentModel.ASPECT_HIDDEN) ? "true"
                            : "false");
            addedLists.add((String) props
                    .get(DataListModel.PROP_DATALIST_ITEM_TYPE));
            items.add(listItem);
        }
        
        // getting rest of allowed datalists for the site type
        SiteInfo site = siteService.getSite(shortName);
        // The site preset selects which datalist types the project service reports as possible for
        // this site.
        String type = site.getSitePreset();
        List<Map<String, String>> allPossibleLists = projectService
                .getPossibleDatalistsForSiteType(type);
        if (allPossibleLists != null)
        {
            for (Map<String, String> dl : allPossibleLists)
            {
                // Example: if the site already holds a list of type "x:a", and the configuration
                // offers "x:a" and "x:b", only "x:b" is added as a placeholder.
                if (!addedLists.contains(dl.get("type")))
                {
                    Map<String, String> listItem = new HashMap<String, String>();
                    listItem.put("name", dl.get("name"));
                    // Title falls back to the configured name when the configured title is null or
                    // empty.
                    listItem
                            .put("title",
                                    StringUtils.isNotEmpty(dl
                                            .get("title")) ? dl.get("title") : dl
                                            .get("name"));
                    // The configuration key for the description is "desc", not "description".
                    listItem.put("description", dl.get("desc"));
                    // A null nodeRef with hidden "true" marks a configured type that has no list
                    // node yet. It carries its configured categories.
                    listItem.put("nodeRef", null);
                    listItem.put("categories",
                            dl.get("categories"));
                    listItem.put("type", dl.get("type"));
                    listItem.put("hidden", "true");
                    items.add(listItem);
                }
            }
        }
        
        // Only query lists whose link node exists are shown. They are marked with querylist
        // "true", and their nodeRef and hidden flag come from the link node, not from a datalist.
        List<QueryListBean> queryLists = projectService
                .getQueryListsBySitePreset(site);
        if (queryLists != null)
        {

            for (QueryListBean queryList : queryLists)
            {
                
                // A query list without a link node is skipped entirely.
                NodeRef qlNodeRef = queryList.getQueryListLinkNodeRef();
                if (qlNodeRef != null) {
                    
                    Map<String, String> listItem = new HashMap<String, String>();
                    listItem.put("name", queryList.getQueryListName());
                    listItem.put("title", queryList.getQueryListTitle());
                    listItem.put("description", queryList.getQueryListDescription());
                    listItem.put("type", queryList.getQueryType());
                    listItem.put("querylist", "true");
                    listItem.put("nodeRef", qlNodeRef.toString());
                    listItem.put("hidden", nodeService.getAspects(qlNodeRef).contains(
                            ContentModel.ASPECT_HIDDEN) ? "true"
                            : "false");
                    items.add(listItem);
                }
            }
        }

        // sort the items list
        Collections.sort(items, new Comparator<Map<String, String>>()
        {
            // Sorts by "name" with String.compareTo, which is case sensitive: "Zeta" comes before
            // "alpha" because uppercase letters have lower code points.
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2)
            {
                return (o1.get("name")).compareTo(o2.get("name"));
            }
        });

        // add admin flag and NodeRef of datalists container for later use.
        SiteInfo currentSite = siteService.getSite(shortName);
        // The admin flag only informs the response; nothing in this method is restricted by it. It
        // is true for a project administrator of the site or a global administrator.
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        result.put("admin", projectService
                .isProjectAdministrator(user, currentSite)
                || authorityService.isAdminAuthority(user));
        // The container reference is a string, or null when the site has no datalist container.
        result.put("container", dataListsContainer != null ? dataListsContainer
                .toString() : null);
        result.put("items", items);

        return result;
    }

    /**
     * Checks at startup that the node, project and site services were injected.
     */
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(nodeService);
        Assert.notNull(projectService);
        Assert.notNull(siteService);
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

}
