// Stand-in for the repository host: GET /slingshot/doclib2/node/{store_type}/{store_id}/{id} answers a node's document-library JSON.
package stubs.repo.web;

import java.util.Map;

import org.alfresco.repo.jscript.app.JSONConversionComponent;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

/** {item: {node: ...}}, the node as the jsonConversionComponent bean gives it. */
public class DoclibNodeEndpoint implements HostEndpoint {

    private NodeService nodeService;
    private JSONConversionComponent jsonConversionComponent;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setJsonConversionComponent(JSONConversionComponent jsonConversionComponent) {
        this.jsonConversionComponent = jsonConversionComponent;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/slingshot/doclib2/node/{store_type}/{store_id}/{id}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        Map<String, String> vars = req.getServiceMatch().getTemplateVars();
        NodeRef node = new NodeRef(new StoreRef(vars.get("store_type") + "://" + vars.get("store_id")), vars.get("id"));
        if (!nodeService.exists(node)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Node " + node + " does not exist");
        }
        JSONObject item = new JSONObject().put("node", new JSONObject(jsonConversionComponent.toJSON(node)));
        return new JSONObject().put("item", item);
    }
}
