// Stand-in for the repository host: the stored state of one node.
package stubs.repo.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

class NodeRecord {

    final NodeRef nodeRef;
    QName type;
    final Set<QName> aspects = new LinkedHashSet<QName>();
    final Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
    /** The primary parent association comes first. */
    final List<ChildAssociationRef> parentAssocs = new ArrayList<ChildAssociationRef>();
    final List<ChildAssociationRef> childAssocs = new ArrayList<ChildAssociationRef>();
    final List<AssociationRef> targetAssocs = new ArrayList<AssociationRef>();
    final List<AssociationRef> sourceAssocs = new ArrayList<AssociationRef>();

    NodeRecord(NodeRef nodeRef, QName type) {
        this.nodeRef = nodeRef;
        this.type = type;
    }

    NodeRecord copy() {
        NodeRecord copy = new NodeRecord(nodeRef, type);
        copy.aspects.addAll(aspects);
        for (Map.Entry<QName, Serializable> entry : properties.entrySet()) {
            copy.properties.put(entry.getKey(), copyValue(entry.getValue()));
        }
        copy.parentAssocs.addAll(parentAssocs);
        copy.childAssocs.addAll(childAssocs);
        copy.targetAssocs.addAll(targetAssocs);
        copy.sourceAssocs.addAll(sourceAssocs);
        return copy;
    }

    /** Collections are copied so callers cannot change stored values. */
    static Serializable copyValue(Serializable value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        return value;
    }
}
