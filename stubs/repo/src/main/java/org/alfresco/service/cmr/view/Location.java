// Stand-in for the repository host: where an import goes (store, node or path below the store root).
package org.alfresco.service.cmr.view;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public class Location {

    private final StoreRef storeRef;
    private NodeRef nodeRef;
    private String path;
    private QName childAssocType;

    public Location(StoreRef storeRef) {
        this.storeRef = storeRef;
    }

    public Location(NodeRef nodeRef) {
        this.storeRef = nodeRef.getStoreRef();
        this.nodeRef = nodeRef;
    }

    public StoreRef getStoreRef() {
        return storeRef;
    }

    public NodeRef getNodeRef() {
        return nodeRef;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public QName getChildAssocType() {
        return childAssocType;
    }

    public void setChildAssocType(QName childAssocType) {
        this.childAssocType = childAssocType;
    }
}
