/*
 * Lists the data lists of a site that are not hidden. It takes the "dataLists" container of the
 * site named by the "shortname" template variable and walks its child associations, skipping any
 * child with the hidden aspect. For each remaining list it returns name, title, node reference and
 * item type as strings, and it adds the site preset as "sitetype". Both services are set through
 * setters and checked at bean initialisation.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetVisibleDatalists extends DeclarativeWebScript implements
        InitializingBean {
    /**
     * These fields are package-private, unlike those of the other report scripts, and are set by
     * the setters below.
     */
    NodeService nodeService;
    SiteService siteService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req,
            Status status, Cache cache) {
        Map<String, String> templateArgs = req.getServiceMatch()
                .getTemplateVars();
        // This script reads the "shortname" template variable, not "site" as the report scripts
        // do.
        String shortName = templateArgs.get("shortname");
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();

        // The container name "dataLists" selects the site folder that holds the data lists.
        NodeRef dataListsContainer = siteService.getContainer(shortName,
                "dataLists");
        List<ChildAssociationRef> dataLists = nodeService
                .getChildAssocs(dataListsContainer);
        // Lists appear in the order getChildAssocs returns them; no sorting is done.
        for (ChildAssociationRef dataList : dataLists) {
            // A list with the hidden aspect is skipped entirely, so it never reaches the result.
            if (nodeService.hasAspect(dataList.getChildRef(),
                    ContentModel.ASPECT_HIDDEN)) {
                continue;
            }
            Map<String, String> listItem = new HashMap<String, String>();
            // All properties are fetched in one call and read from the map, instead of one node
            // lookup per field.
            Map<QName, Serializable> props = nodeService.getProperties(dataList
                    .getChildRef());
            listItem.put("name", (String) props.get(ContentModel.PROP_NAME));
            listItem.put("title", (String) props.get(ContentModel.PROP_TITLE));
            // The node reference is sent in its string form.
            listItem.put("nodeRef", dataList.getChildRef().toString());
            // The item type property tells the client which kind of item the list holds.
            listItem.put("type", (String) props.get(DataListModel.PROP_DATALIST_ITEM_TYPE));
            items.add(listItem);
        }
        // The site is looked up separately for its preset, which is returned as "sitetype".
        SiteInfo currentSite = siteService.getSite(shortName);
        result.put("sitetype", currentSite.getSitePreset());
        result.put("result", items);
        return result;
    }

    public void afterPropertiesSet() throws Exception {
        // Startup fails unless both services have been set.
        Assert.notNull(nodeService);
        Assert.notNull(siteService);
    }

    /**
     * @param siteService
     *            the siteService to set
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * @param nodeService
     *            the nodeService to set
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

}
