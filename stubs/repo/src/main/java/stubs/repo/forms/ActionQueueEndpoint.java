// Stand-in for the repository host: POST /api/actionQueue runs an action on a node.
package stubs.repo.forms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuter;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

import stubs.repo.web.HostEndpoint;
import stubs.repo.web.HttpWebScriptRequest;

/**
 * Body: {actionedUponNode, actionDefinitionName, parameterValues:{name: value}}. A value of a
 * defined parameter is converted to the parameter's type (an array or comma-separated text for
 * a multi-valued one); other values are passed as JSON gives them. The action runs at once.
 */
public class ActionQueueEndpoint implements HostEndpoint, ApplicationContextAware {

    private ActionService actionService;
    private NodeService nodeService;
    private ApplicationContext applicationContext;

    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/actionQueue";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        JSONObject json = new JSONObject(req.getContent().getContent());
        String name = json.optString("actionDefinitionName", "");
        if (name.isEmpty() || !applicationContext.containsBean(name) || !applicationContext.isTypeMatch(name, ActionExecuter.class)) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Unknown action: " + name);
        }
        String node = json.optString("actionedUponNode", "");
        NodeRef actionedUponNode = null;
        if (!node.isEmpty()) {
            if (!NodeRef.isNodeRef(node) || !nodeService.exists(new NodeRef(node))) {
                throw new WebScriptException(Status.STATUS_BAD_REQUEST, "No node " + node);
            }
            actionedUponNode = new NodeRef(node);
        }
        ActionExecuter executer = applicationContext.getBean(name, ActionExecuter.class);
        Map<String, ParameterDefinitionImpl> definitions = new HashMap<String, ParameterDefinitionImpl>();
        for (ParameterDefinition definition : executer.getParameterDefinitions()) {
            if (definition instanceof ParameterDefinitionImpl) {
                definitions.put(((ParameterDefinitionImpl) definition).getName(), (ParameterDefinitionImpl) definition);
            }
        }
        Map<String, Serializable> parameters = new HashMap<String, Serializable>();
        JSONObject values = json.optJSONObject("parameterValues");
        if (values != null) {
            for (String parameter : values.keySet()) {
                Object value = values.get(parameter);
                if (value != JSONObject.NULL) {
                    parameters.put(parameter, convert(definitions.get(parameter), value));
                }
            }
        }
        Action action = actionService.createAction(name, parameters);
        actionService.executeAction(action, actionedUponNode);
        JSONObject data = new JSONObject();
        data.put("status", "success");
        data.put("actionId", action.getId());
        data.put("actionedUponNode", actionedUponNode == null ? JSONObject.NULL : actionedUponNode.toString());
        return new JSONObject().put("data", data);
    }

    private static Serializable convert(ParameterDefinitionImpl definition, Object value) {
        if (definition == null) {
            return plain(value);
        }
        String type = definition.getType().getLocalName();
        if (definition.isMultiValued()) {
            ArrayList<Serializable> list = new ArrayList<Serializable>();
            if (value instanceof JSONArray) {
                for (Object element : (JSONArray) value) {
                    list.add(single(type, element));
                }
            } else {
                for (String part : String.valueOf(value).split(",")) {
                    if (!part.trim().isEmpty()) {
                        list.add(single(type, part.trim()));
                    }
                }
            }
            return list;
        }
        return single(type, value);
    }

    private static Serializable single(String type, Object value) {
        if (!(value instanceof String)) {
            return plain(value);
        }
        String text = (String) value;
        switch (type) {
            case "noderef":
                return new NodeRef(text);
            case "date":
            case "datetime":
                return ISO8601DateFormat.parse(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            default:
                return text;
        }
    }

    private static Serializable plain(Object value) {
        if (value instanceof JSONArray) {
            ArrayList<Serializable> list = new ArrayList<Serializable>();
            for (Object element : (JSONArray) value) {
                list.add(plain(element));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            return new HashMap<String, Object>(((JSONObject) value).toMap());
        }
        return (Serializable) value;
    }
}
