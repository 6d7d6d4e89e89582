// Stand-in for the repository host: a file or folder node.
package org.alfresco.service.cmr.model;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileInfo {

    NodeRef getNodeRef();

    String getName();

    boolean isFolder();

    QName getType();

    Map<QName, Serializable> getProperties();
}
