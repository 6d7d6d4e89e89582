// Stand-in for the repository host: one version of a node.
package org.alfresco.service.cmr.version;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface Version extends Serializable {

    String getVersionLabel();

    VersionType getVersionType();

    String getDescription();

    Date getFrozenModifiedDate();

    Serializable getVersionProperty(String name);

    Map<String, Serializable> getVersionProperties();

    NodeRef getVersionedNodeRef();

    NodeRef getFrozenStateNodeRef();
}
