// Stand-in for the repository host: the search service (queries and XPath node selection).
package org.alfresco.service.cmr.search;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespacePrefixResolver;

public interface SearchService
{
    String LANGUAGE_LUCENE = "lucene";
    String LANGUAGE_FTS_ALFRESCO = "fts-alfresco";

    ResultSet query(StoreRef store, String language, String query);

    ResultSet query(SearchParameters searchParameters);

    List<NodeRef> selectNodes(NodeRef contextNodeRef, String xpath, Object[] parameters,
            NamespacePrefixResolver namespacePrefixResolver, boolean followAllParentLinks);
}
