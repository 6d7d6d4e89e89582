// Stand-in for the repository host: categories as cm:category nodes; the root categories of a classification
// aspect hang under /cm:categoryRoot/cm:<aspect local name>; /cm:categoryRoot/cm:generalclassifiable is made at start.
package stubs.repo.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;

public class InMemoryCategoryService implements CategoryService, InitializingBean
{
    private static final QName TYPE_CATEGORY_ROOT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "category_root");
    private static final QName CATEGORY_ROOT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "categoryRoot");
    private static final QName ASSOC_CATEGORIES = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "categories");
    private static final QName ASSOC_CHILDREN = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "children");

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    @Override
    public void afterPropertiesSet()
    {
        classification(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.ASPECT_GEN_CLASSIFIABLE);
    }

    private NodeRef child(NodeRef parent, QName assocName)
    {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(parent))
        {
            if (assocName.equals(assoc.getQName()))
            {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    private NodeRef create(NodeRef parent, QName assocType, QName assocName, QName type, String name)
    {
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, assocType, assocName, type, props).getChildRef();
    }

    private synchronized NodeRef classification(StoreRef storeRef, QName aspectQName)
    {
        NodeRef storeRoot = nodeService.getRootNode(storeRef);
        NodeRef categoryRoot = child(storeRoot, CATEGORY_ROOT);
        if (categoryRoot == null)
        {
            categoryRoot = create(storeRoot, ASSOC_CHILDREN, CATEGORY_ROOT, TYPE_CATEGORY_ROOT, "categoryRoot");
        }
        QName name = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, aspectQName.getLocalName());
        NodeRef classification = child(categoryRoot, name);
        if (classification == null)
        {
            classification = create(categoryRoot, ASSOC_CATEGORIES, name, ContentModel.TYPE_CATEGORY,
                    aspectQName.getLocalName());
        }
        return classification;
    }

    @Override
    public Collection<ChildAssociationRef> getRootCategories(StoreRef storeRef, QName aspectQName)
    {
        return getChildren(classification(storeRef, aspectQName), Mode.SUB_CATEGORIES, Depth.IMMEDIATE);
    }

    @Override
    public NodeRef getCategory(NodeRef parent, QName aspectQName, String name)
    {
        for (ChildAssociationRef assoc : getChildren(parent, Mode.SUB_CATEGORIES, Depth.IMMEDIATE))
        {
            if (name.equals(nodeService.getProperty(assoc.getChildRef(), ContentModel.PROP_NAME)))
            {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    @Override
    public NodeRef createCategory(NodeRef parent, String name)
    {
        return create(parent, ContentModel.ASSOC_SUBCATEGORIES,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)),
                ContentModel.TYPE_CATEGORY, name);
    }

    @Override
    public Collection<ChildAssociationRef> getChildren(NodeRef categoryRef, Mode mode, Depth depth)
    {
        // Only Mode.SUB_CATEGORIES is served here, and any other mode throws. The repository's
        // category service also answers Mode.MEMBERS and Mode.ALL by listing the nodes classified
        // under the category.
        if (mode != Mode.SUB_CATEGORIES)
        {
            throw new UnsupportedOperationException("Only sub-categories can be listed");
        }
        List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(categoryRef))
        {
            if (ContentModel.ASSOC_SUBCATEGORIES.equals(assoc.getTypeQName()))
            {
                result.add(assoc);
                if (depth == Depth.ANY)
                {
                    result.addAll(getChildren(assoc.getChildRef(), mode, depth));
                }
            }
        }
        return result;
    }

    @Override
    public void deleteCategory(NodeRef nodeRef)
    {
        nodeService.deleteNode(nodeRef);
    }
}
