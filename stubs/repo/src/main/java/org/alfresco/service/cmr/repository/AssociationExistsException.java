// Stand-in for the repository host: thrown when a peer association is created twice.
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

public class AssociationExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AssociationExistsException(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName) {
        super("Association " + assocTypeQName + " already exists from " + sourceRef + " to " + targetRef);
    }
}
