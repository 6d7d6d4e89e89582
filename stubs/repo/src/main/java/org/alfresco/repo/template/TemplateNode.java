// Stand-in for the repository host: a node as seen by FreeMarker templates.
package org.alfresco.repo.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

/**
 * Properties and associations are keyed by prefixed name ("lysedl:itemId"); content-model names are
 * also keyed by their local name ("name", "title"). Node values are wrapped as template nodes.
 */
public class TemplateNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final QName PROP_NAME = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "name");
    private static final QName PROP_CONTENT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "content");

    private final NodeRef nodeRef;
    private final transient ServiceRegistry services;
    private final transient TemplateImageResolver imageResolver;

    public TemplateNode(NodeRef nodeRef, ServiceRegistry services, TemplateImageResolver imageResolver) {
        this.nodeRef = nodeRef;
        this.services = services;
        this.imageResolver = imageResolver;
    }

    private NodeService nodeService() {
        return services.getNodeService();
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getId() {
        return nodeRef.getId();
    }

    public String getName() {
        return (String) nodeService().getProperty(nodeRef, PROP_NAME);
    }

    /** The type as a full QName text. */
    public String getType() {
        return nodeService().getType(nodeRef).toString();
    }

    /** The type as a prefixed name. */
    public String getTypeShort() {
        return nodeService().getType(nodeRef).toPrefixString(services.getNamespaceService());
    }

    public boolean hasAspect(String aspect) {
        QName aspectName = aspect.startsWith("{") ? QName.createQName(aspect) : QName.createQName(aspect, services.getNamespaceService());
        return nodeService().hasAspect(nodeRef, aspectName);
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        for (Map.Entry<QName, Serializable> entry : nodeService().getProperties(nodeRef).entrySet()) {
            if (entry.getValue() != null) {
                putByName(properties, entry.getKey(), wrap(entry.getValue()));
            }
        }
        return properties;
    }

    /** Target associations, by association name. */
    public Map<String, List<TemplateNode>> getAssocs() {
        Map<String, List<TemplateNode>> assocs = new LinkedHashMap<String, List<TemplateNode>>();
        for (AssociationRef assoc : nodeService().getTargetAssocs(nodeRef, RegexQNamePattern.MATCH_ALL)) {
            String name = assoc.getTypeQName().toPrefixString(services.getNamespaceService());
            List<TemplateNode> targets = assocs.get(name);
            if (targets == null) {
                targets = new ArrayList<TemplateNode>();
                assocs.put(name, targets);
            }
            targets.add(new TemplateNode(assoc.getTargetRef(), services, imageResolver));
        }
        return assocs;
    }

    public List<TemplateNode> getChildren() {
        List<TemplateNode> children = new ArrayList<TemplateNode>();
        for (ChildAssociationRef child : nodeService().getChildAssocs(nodeRef)) {
            children.add(new TemplateNode(child.getChildRef(), services, imageResolver));
        }
        return children;
    }

    public TemplateNode getParent() {
        ChildAssociationRef parent = nodeService().getPrimaryParent(nodeRef);
        return parent == null || parent.getParentRef() == null ? null : new TemplateNode(parent.getParentRef(), services, imageResolver);
    }

    /** The text content, or an empty text when there is none. */
    public String getContent() {
        ContentReader reader = services.getContentService().getReader(nodeRef, PROP_CONTENT);
        return reader == null ? "" : reader.getContentString();
    }

    private void putByName(Map<String, Object> map, QName name, Object value) {
        map.put(name.toPrefixString(services.getNamespaceService()), value);
        if (NamespaceService.CONTENT_MODEL_1_0_URI.equals(name.getNamespaceURI())) {
            map.put(name.getLocalName(), value);
        }
    }

    /**
     * Only node references, alone or inside a list, are wrapped in this stub; Alfresco's
     * TemplateNode also turns other values, such as content data, into template objects.
     */
    private Object wrap(Serializable value) {
        if (value instanceof NodeRef) {
            return new TemplateNode((NodeRef) value, services, imageResolver);
        }
        if (value instanceof List) {
            List<Object> wrapped = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                wrapped.add(element instanceof NodeRef ? new TemplateNode((NodeRef) element, services, imageResolver) : element);
            }
            return wrapped;
        }
        return value;
    }

    @Override
    public String toString() {
        return nodeRef.toString();
    }
}
