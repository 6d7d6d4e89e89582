// Stand-in for the repository host: GET /api/node/{store_type}/{store_id}/{id} answers a node's type, aspects and properties.
package stubs.repo.web;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class NodeEndpoint implements HostEndpoint {

    private NodeService nodeService;
    private NamespaceService namespaceService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/node/{store_type}/{store_id}/{id}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        Map<String, String> vars = req.getServiceMatch().getTemplateVars();
        NodeRef node = new NodeRef(new StoreRef(vars.get("store_type") + "://" + vars.get("store_id")), vars.get("id"));
        if (!nodeService.exists(node)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Node " + node + " does not exist");
        }
        JSONObject answer = new JSONObject();
        answer.put("nodeRef", node.toString());
        answer.put("type", nodeService.getType(node).toPrefixString(namespaceService));
        JSONArray aspects = new JSONArray();
        for (QName aspect : nodeService.getAspects(node)) {
            aspects.put(aspect.toPrefixString(namespaceService));
        }
        answer.put("aspects", aspects);
        JSONObject properties = new JSONObject();
        for (Map.Entry<QName, Serializable> e : nodeService.getProperties(node).entrySet()) {
            properties.put(e.getKey().toPrefixString(namespaceService), toJson(e.getValue()));
        }
        answer.put("properties", properties);
        return answer;
    }

    private Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return iso.format((Date) value);
        }
        if (value instanceof QName) {
            return ((QName) value).toPrefixString(namespaceService);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value.toString();
    }
}
