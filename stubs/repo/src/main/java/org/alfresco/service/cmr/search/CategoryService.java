// Stand-in for the repository host: category trees (cm:category nodes under cm:categoryRoot).
package org.alfresco.service.cmr.search;

import java.util.Collection;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public interface CategoryService
{
    enum Mode
    {
        MEMBERS, SUB_CATEGORIES, ALL
    }

    enum Depth
    {
        IMMEDIATE, ANY
    }

    Collection<ChildAssociationRef> getRootCategories(StoreRef storeRef, QName aspectQName);

    NodeRef getCategory(NodeRef parent, QName aspectQName, String name);

    NodeRef createCategory(NodeRef parent, String name);

    Collection<ChildAssociationRef> getChildren(NodeRef categoryRef, Mode mode, Depth depth);

    void deleteCategory(NodeRef nodeRef);
}
