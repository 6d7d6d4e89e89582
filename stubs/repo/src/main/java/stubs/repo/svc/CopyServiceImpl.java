// Stand-in for the repository host: copies a node (type, aspects, properties) and, if asked, its primary children.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class CopyServiceImpl implements CopyService {

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public NodeRef copy(NodeRef sourceNodeRef, NodeRef targetParentNodeRef, QName assocTypeQName, QName assocQName,
            boolean copyChildren) {
        return copy(sourceNodeRef, targetParentNodeRef, assocTypeQName, assocQName, copyChildren, null);
    }

    @Override
    public NodeRef copyAndRename(NodeRef sourceNodeRef, NodeRef targetParentNodeRef, QName assocTypeQName,
            QName assocQName, boolean copyChildren) {
        String name = (String) nodeService.getProperty(sourceNodeRef, ContentModel.PROP_NAME);
        String newName = name;
        if (name != null) {
            while (nodeService.getChildByName(targetParentNodeRef, assocTypeQName, newName) != null) {
                newName = "Copy of " + newName;
            }
        }
        return copy(sourceNodeRef, targetParentNodeRef, assocTypeQName, assocQName, copyChildren, newName);
    }

    private NodeRef copy(NodeRef source, NodeRef targetParent, QName assocType, QName assocQName, boolean copyChildren,
            String newName) {
        if (assocQName == null) {
            assocQName = nodeService.getPrimaryParent(source).getQName();
        }
        Map<QName, Serializable> props = copiedProperties(source);
        if (newName != null) {
            props.put(ContentModel.PROP_NAME, newName);
        }
        // No copy policies are invoked here, unlike the real copy service, which runs the copy
        // behaviours of each type and aspect to decide what the new node gets.
        NodeRef copy = nodeService.createNode(targetParent, assocType, assocQName, nodeService.getType(source), props)
                .getChildRef();
        Set<QName> aspects = nodeService.getAspects(source);
        for (QName aspect : aspects) {
            if (!ContentModel.ASPECT_LOCKABLE.equals(aspect) && !nodeService.hasAspect(copy, aspect)) {
                nodeService.addAspect(copy, aspect, null);
            }
        }
        if (copyChildren) {
            for (ChildAssociationRef child : nodeService.getChildAssocs(source)) {
                if (child.isPrimary()) {
                    copy(child.getChildRef(), copy, child.getTypeQName(), child.getQName(), true, null);
                }
            }
        }
        return copy;
    }

    private Map<QName, Serializable> copiedProperties(NodeRef source) {
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        for (Map.Entry<QName, Serializable> entry : nodeService.getProperties(source).entrySet()) {
            QName name = entry.getKey();
            if (NamespaceService.SYSTEM_MODEL_1_0_URI.equals(name.getNamespaceURI())
                    || ContentModel.PROP_VERSION_LABEL.equals(name) || ContentModel.PROP_LOCK_OWNER.equals(name)
                    || ContentModel.PROP_LOCK_TYPE.equals(name) || ContentModel.PROP_CREATED.equals(name)
                    || ContentModel.PROP_CREATOR.equals(name) || ContentModel.PROP_MODIFIED.equals(name)
                    || ContentModel.PROP_MODIFIER.equals(name)) {
                continue;
            }
            props.put(name, entry.getValue());
        }
        return props;
    }
}
