// Stand-in for the repository host: a search result.
package org.alfresco.service.cmr.search;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public interface ResultSet extends Iterable<ResultSetRow>
{
    int length();

    NodeRef getNodeRef(int n);

    List<NodeRef> getNodeRefs();

    void close();
}
