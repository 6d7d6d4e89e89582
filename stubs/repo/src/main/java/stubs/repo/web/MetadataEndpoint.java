// Stand-in for the repository host: GET /api/metadata?nodeRef=...&shortQNames=true answers a node's type, aspects and properties.
package stubs.repo.web;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class MetadataEndpoint implements HostEndpoint {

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
        return "/api/metadata";
    }

    /** Names are prefixed (cm:name) with shortQNames=true, else full ({uri}name). */
    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String nodeRef = req.getParameter("nodeRef");
        if (nodeRef == null || !NodeRef.isNodeRef(nodeRef)) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "nodeRef is required");
        }
        NodeRef node = new NodeRef(nodeRef);
        if (!nodeService.exists(node)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Node " + node + " does not exist");
        }
        boolean shortNames = "true".equals(req.getParameter("shortQNames"));
        JSONObject answer = new JSONObject();
        answer.put("nodeRef", node.toString());
        answer.put("type", name(nodeService.getType(node), shortNames));
        JSONArray aspects = new JSONArray();
        for (QName aspect : nodeService.getAspects(node)) {
            aspects.put(name(aspect, shortNames));
        }
        answer.put("aspects", aspects);
        JSONObject properties = new JSONObject();
        for (Map.Entry<QName, Serializable> e : nodeService.getProperties(node).entrySet()) {
            properties.put(name(e.getKey(), shortNames), toJson(e.getValue(), shortNames));
        }
        answer.put("properties", properties);
        return answer;
    }

    private String name(QName qname, boolean shortNames) {
        return shortNames ? qname.toPrefixString(namespaceService) : qname.toString();
    }

    private Object toJson(Object value, boolean shortNames) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date) {
            return ISO8601DateFormat.format((Date) value);
        }
        if (value instanceof QName) {
            return name((QName) value, shortNames);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item, shortNames));
            }
            return array;
        }
        return value.toString();
    }
}
