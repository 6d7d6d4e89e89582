// Stand-in for the repository host: a node as seen by scripts.
package org.alfresco.repo.jscript;

import java.io.Serializable;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.mozilla.javascript.Scriptable;

public class ScriptNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final QName PROP_NAME = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "name");

    protected final NodeRef nodeRef;
    protected final transient ServiceRegistry services;
    protected transient Scriptable scope;

    public ScriptNode(NodeRef nodeRef, ServiceRegistry services) {
        this(nodeRef, services, null);
    }

    public ScriptNode(NodeRef nodeRef, ServiceRegistry services, Scriptable scope) {
        this.nodeRef = nodeRef;
        this.services = services;
        this.scope = scope;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getId() {
        return nodeRef.getId();
    }

    public String getName() {
        return (String) services.getNodeService().getProperty(nodeRef, PROP_NAME);
    }

    public void setName(String name) {
        services.getNodeService().setProperty(nodeRef, PROP_NAME, name);
    }

    /** Short name of the site the node lives in, or null. */
    public String getSiteShortName() {
        return services.getSiteService().getSiteShortName(nodeRef);
    }

    public boolean hasPermission(String permission) {
        return services.getPermissionService().hasPermission(nodeRef, permission) == AccessStatus.ALLOWED;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScriptNode && nodeRef.equals(((ScriptNode) other).nodeRef);
    }

    @Override
    public int hashCode() {
        return nodeRef.hashCode();
    }

    @Override
    public String toString() {
        // Gives only the node reference string, unlike the public ScriptNode, which describes the
        // node's type, properties and aspects when it exists.
        return nodeRef.toString();
    }
}
