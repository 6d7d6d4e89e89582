// Stand-in for the repository host: an action to run, with its parameter values.
package org.alfresco.repo.action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Holds only the node, id, definition name and parameter values, unlike Alfresco's ActionImpl,
 * which also carries a title, a description, conditions, a compensating action and execution
 * settings.
 */
public class ActionImpl implements Action, Serializable {

    private static final long serialVersionUID = 1L;

    private final NodeRef nodeRef;
    private final String id;
    private final String actionDefinitionName;
    private final Map<String, Serializable> parameterValues = new HashMap<String, Serializable>();

    public ActionImpl(NodeRef nodeRef, String id, String actionDefinitionName) {
        this(nodeRef, id, actionDefinitionName, null);
    }

    public ActionImpl(NodeRef nodeRef, String id, String actionDefinitionName, Map<String, Serializable> parameterValues) {
        this.nodeRef = nodeRef;
        this.id = id;
        this.actionDefinitionName = actionDefinitionName;
        if (parameterValues != null) {
            this.parameterValues.putAll(parameterValues);
        }
    }

    /** The node the action is saved on, or null. */
    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getId() {
        return id;
    }

    public String getActionDefinitionName() {
        return actionDefinitionName;
    }

    public Serializable getParameterValue(String name) {
        return parameterValues.get(name);
    }

    public void setParameterValue(String name, Serializable value) {
        parameterValues.put(name, value);
    }

    public Map<String, Serializable> getParameterValues() {
        return parameterValues;
    }

    public void addParameterValues(Map<String, Serializable> values) {
        parameterValues.putAll(values);
    }

    @Override
    public String toString() {
        return "Action[" + actionDefinitionName + ", " + id + "] " + parameterValues;
    }
}
