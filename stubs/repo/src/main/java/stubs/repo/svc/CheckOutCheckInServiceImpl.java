// Stand-in for the repository host: check-out to a locked working copy beside the node, check-in back with a new version.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class CheckOutCheckInServiceImpl implements CheckOutCheckInService {

    private final Map<NodeRef, NodeRef> originals = new ConcurrentHashMap<NodeRef, NodeRef>();

    private NodeService nodeService;
    private CopyService copyService;
    private LockService lockService;
    private VersionService versionService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setCopyService(CopyService copyService) {
        this.copyService = copyService;
    }

    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    @Override
    public NodeRef checkout(NodeRef nodeRef) {
        if (originals.containsValue(nodeRef)) {
            throw new AlfrescoRuntimeException("Node is checked out already: " + nodeRef);
        }
        ChildAssociationRef parent = nodeService.getPrimaryParent(nodeRef);
        String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        String workingCopyName = workingCopyName(name);
        NodeRef workingCopy = copyService.copy(nodeRef, parent.getParentRef(), parent.getTypeQName(),
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(workingCopyName)), false);
        nodeService.setProperty(workingCopy, ContentModel.PROP_NAME, workingCopyName);
        lockService.lock(nodeRef, LockType.READ_ONLY_LOCK);
        // The working copy is linked to its original only through this in-memory map. The
        // repository's service marks the nodes themselves with aspects, so in this stub a node
        // does not show as checked out or as a working copy.
        originals.put(workingCopy, nodeRef);
        return workingCopy;
    }

    private static String workingCopyName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) + " (Working Copy)" + name.substring(dot) : name + " (Working Copy)";
    }

    @Override
    public NodeRef checkin(NodeRef workingCopyNodeRef, Map<String, Serializable> versionProperties) {
        NodeRef original = originals.remove(workingCopyNodeRef);
        if (original == null) {
            throw new AlfrescoRuntimeException("Not a working copy: " + workingCopyNodeRef);
        }
        lockService.unlock(original);
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        for (Map.Entry<QName, Serializable> entry : nodeService.getProperties(workingCopyNodeRef).entrySet()) {
            QName name = entry.getKey();
            if (!NamespaceService.SYSTEM_MODEL_1_0_URI.equals(name.getNamespaceURI()) && !ContentModel.PROP_NAME.equals(name)
                    && !ContentModel.PROP_VERSION_LABEL.equals(name) && !ContentModel.PROP_CREATED.equals(name)
                    && !ContentModel.PROP_CREATOR.equals(name)) {
                props.put(name, entry.getValue());
            }
        }
        nodeService.addProperties(original, props);
        nodeService.deleteNode(workingCopyNodeRef);
        if (versionProperties != null || nodeService.hasAspect(original, ContentModel.ASPECT_VERSIONABLE)) {
            versionService.createVersion(original, versionProperties);
        }
        return original;
    }
}
