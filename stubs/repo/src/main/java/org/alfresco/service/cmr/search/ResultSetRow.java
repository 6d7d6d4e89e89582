// Stand-in for the repository host: one row of a search result.
package org.alfresco.service.cmr.search;

import java.io.Serializable;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface ResultSetRow
{
    NodeRef getNodeRef();

    Serializable getValue(QName qname);
}
