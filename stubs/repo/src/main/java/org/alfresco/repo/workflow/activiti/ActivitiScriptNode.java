// Stand-in for the repository host: a node as workflow variables and expressions see it.
package org.alfresco.repo.workflow.activiti;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class ActivitiScriptNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NodeRef nodeRef;
    private final transient ServiceRegistry services;

    public ActivitiScriptNode(NodeRef nodeRef, ServiceRegistry services) {
        this.nodeRef = nodeRef;
        this.services = services;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public boolean exists() {
        return services.getNodeService().exists(nodeRef);
    }

    /**
     * The node's properties keyed by "prefix:name"; properties of the content model are also keyed by
     * their local name, so expressions can read e.g. {@code properties.userName}.
     */
    public Map<String, Serializable> getProperties() {
        Map<String, Serializable> result = new HashMap<String, Serializable>();
        for (Map.Entry<QName, Serializable> entry : services.getNodeService().getProperties(nodeRef).entrySet()) {
            QName name = entry.getKey();
            result.put(name.toPrefixString(services.getNamespaceService()), entry.getValue());
            if (ContentModel.PROP_NAME.getNamespaceURI().equals(name.getNamespaceURI())) {
                result.put(name.getLocalName(), entry.getValue());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ActivitiScriptNode && nodeRef.equals(((ActivitiScriptNode) other).nodeRef);
    }

    @Override
    public int hashCode() {
        return nodeRef.hashCode();
    }

    @Override
    public String toString() {
        return nodeRef.toString();
    }
}
