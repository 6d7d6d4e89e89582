// Stand-in for the repository host: file/folder service over the node service (cm:contains children named by cm:name).
package stubs.repo.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.model.FileExistsException;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.model.FileNotFoundException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class FileFolderServiceImpl implements FileFolderService {

    private NodeService nodeService;
    private DictionaryService dictionaryService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    @Override
    public FileInfo create(NodeRef parentNodeRef, String name, QName typeQName) {
        return create(parentNodeRef, name, typeQName, null);
    }

    @Override
    public FileInfo create(NodeRef parentNodeRef, String name, QName typeQName, QName assocQName) {
        if (nodeService.getChildByName(parentNodeRef, ContentModel.ASSOC_CONTAINS, name) != null) {
            throw new FileExistsException(parentNodeRef, name);
        }
        if (assocQName == null) {
            assocQName = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name));
        }
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        NodeRef nodeRef = nodeService.createNode(parentNodeRef, ContentModel.ASSOC_CONTAINS, assocQName, typeQName, props)
                .getChildRef();
        return getFileInfo(nodeRef);
    }

    @Override
    public List<FileInfo> list(NodeRef contextNodeRef) {
        return list(contextNodeRef, true, true);
    }

    @Override
    public List<FileInfo> listFiles(NodeRef folderNodeRef) {
        return list(folderNodeRef, true, false);
    }

    @Override
    public List<FileInfo> listFolders(NodeRef contextNodeRef) {
        return list(contextNodeRef, false, true);
    }

    private List<FileInfo> list(NodeRef contextNodeRef, boolean files, boolean folders) {
        List<FileInfo> result = new ArrayList<FileInfo>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(contextNodeRef)) {
            if (!ContentModel.ASSOC_CONTAINS.equals(assoc.getTypeQName())) {
                continue;
            }
            QName type = nodeService.getType(assoc.getChildRef());
            boolean folder = isFolder(type);
            boolean file = isFile(type);
            if ((folder && folders) || (file && files)) {
                result.add(getFileInfo(assoc.getChildRef()));
            }
        }
        return result;
    }

    @Override
    public NodeRef searchSimple(NodeRef contextNodeRef, String name) {
        return nodeService.getChildByName(contextNodeRef, ContentModel.ASSOC_CONTAINS, name);
    }

    @Override
    public FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException {
        NodeRef current = rootNodeRef;
        for (String element : pathElements) {
            NodeRef next = searchSimple(current, element);
            if (next == null) {
                throw new FileNotFoundException("No file or folder " + element + " in " + current + " (path " + pathElements + ")");
            }
            current = next;
        }
        return getFileInfo(current);
    }

    @Override
    public FileInfo getFileInfo(NodeRef nodeRef) {
        if (!nodeService.exists(nodeRef)) {
            return null;
        }
        QName type = nodeService.getType(nodeRef);
        return new FileInfoImpl(nodeRef, type, isFolder(type), nodeService.getProperties(nodeRef));
    }

    @Override
    public FileInfo rename(NodeRef fileFolderRef, String newName) throws FileNotFoundException {
        if (!nodeService.exists(fileFolderRef)) {
            throw new FileNotFoundException("No node " + fileFolderRef);
        }
        ChildAssociationRef primary = nodeService.getPrimaryParent(fileFolderRef);
        NodeRef existing = nodeService.getChildByName(primary.getParentRef(), ContentModel.ASSOC_CONTAINS, newName);
        if (existing != null && !existing.equals(fileFolderRef)) {
            throw new FileExistsException(primary.getParentRef(), newName);
        }
        // Only cm:name changes here; Alfresco's rename also gives the primary child association a
        // QName made from the new name.
        nodeService.setProperty(fileFolderRef, ContentModel.PROP_NAME, newName);
        return getFileInfo(fileFolderRef);
    }

    private boolean isFolder(QName type) {
        return dictionaryService.isSubClass(type, ContentModel.TYPE_FOLDER)
                && !dictionaryService.isSubClass(type, ContentModel.TYPE_SYSTEM_FOLDER);
    }

    private boolean isFile(QName type) {
        return dictionaryService.isSubClass(type, ContentModel.TYPE_CONTENT);
    }
}
