// Stand-in for the repository host: content of node properties.
package org.alfresco.service.cmr.repository;

import org.alfresco.service.namespace.QName;

public interface ContentService {

    ContentReader getReader(NodeRef nodeRef, QName propertyQName);

    ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update);
}
