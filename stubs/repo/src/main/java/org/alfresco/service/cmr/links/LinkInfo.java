// Stand-in for the repository host: a site link.
package org.alfresco.service.cmr.links;

import org.alfresco.service.cmr.repository.NodeRef;

public interface LinkInfo {

    NodeRef getNodeRef();

    String getSystemName();

    String getTitle();

    String getDescription();

    String getURL();

    boolean isInternal();
}
