// Stand-in for the repository host: node ownership.
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface OwnableService
{
    String getOwner(NodeRef nodeRef);

    void setOwner(NodeRef nodeRef, String userName);
}
