// Stand-in for the repository host: a peer association from a source node to a target node.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

public class AssociationRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NodeRef sourceRef;
    private final QName assocTypeQName;
    private final NodeRef targetRef;

    public AssociationRef(NodeRef sourceRef, QName assocTypeQName, NodeRef targetRef) {
        this.sourceRef = sourceRef;
        this.assocTypeQName = assocTypeQName;
        this.targetRef = targetRef;
    }

    public NodeRef getSourceRef() {
        return sourceRef;
    }

    public QName getTypeQName() {
        return assocTypeQName;
    }

    public NodeRef getTargetRef() {
        return targetRef;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssociationRef)) {
            return false;
        }
        AssociationRef other = (AssociationRef) o;
        return Objects.equals(sourceRef, other.sourceRef) && Objects.equals(assocTypeQName, other.assocTypeQName)
                && Objects.equals(targetRef, other.targetRef);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceRef, assocTypeQName, targetRef);
    }

    @Override
    public String toString() {
        return sourceRef + " -> [" + assocTypeQName + "] -> " + targetRef;
    }
}
