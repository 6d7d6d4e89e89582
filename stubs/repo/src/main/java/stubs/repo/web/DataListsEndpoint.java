// Stand-in for the repository host: GET /slingshot/datalists/lists/site/{site}/{container} answers the data lists of a site's container.
package stubs.repo.web;

import org.alfresco.model.DataListModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class DataListsEndpoint implements HostEndpoint {

    private SiteService siteService;
    private NodeService nodeService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/slingshot/datalists/lists/site/{site}/{container}";
    }

    /** {"datalists": [{"itemType", "nodeRef"}]}: the container's dl:dataList children; none without the container. */
    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String site = req.getServiceMatch().getTemplateVars().get("site");
        if (!siteService.hasSite(site)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + site + " does not exist");
        }
        NodeRef container = siteService.getContainer(site, req.getServiceMatch().getTemplateVars().get("container"));
        JSONArray lists = new JSONArray();
        if (container != null) {
            for (ChildAssociationRef assoc : nodeService.getChildAssocs(container)) {
                NodeRef list = assoc.getChildRef();
                if (DataListModel.TYPE_DATALIST.equals(nodeService.getType(list))) {
                    lists.put(new JSONObject().put("itemType", nodeService.getProperty(list, DataListModel.PROP_DATALIST_ITEM_TYPE))
                            .put("nodeRef", list.toString()));
                }
            }
        }
        return new JSONObject().put("datalists", lists);
    }
}
