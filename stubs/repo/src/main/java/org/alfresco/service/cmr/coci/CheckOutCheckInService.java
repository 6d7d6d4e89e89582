// Stand-in for the repository host: check out a working copy and check it in again.
package org.alfresco.service.cmr.coci;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface CheckOutCheckInService {

    NodeRef checkout(NodeRef nodeRef);

    NodeRef checkin(NodeRef workingCopyNodeRef, Map<String, Serializable> versionProperties);
}
