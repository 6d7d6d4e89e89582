// Stand-in for the repository host: files and folders by name.
package org.alfresco.service.cmr.model;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface FileFolderService {

    FileInfo create(NodeRef parentNodeRef, String name, QName typeQName);

    FileInfo create(NodeRef parentNodeRef, String name, QName typeQName, QName assocQName);

    List<FileInfo> list(NodeRef contextNodeRef);

    List<FileInfo> listFiles(NodeRef folderNodeRef);

    List<FileInfo> listFolders(NodeRef contextNodeRef);

    NodeRef searchSimple(NodeRef contextNodeRef, String name);

    FileInfo resolveNamePath(NodeRef rootNodeRef, List<String> pathElements) throws FileNotFoundException;

    FileInfo getFileInfo(NodeRef nodeRef);

    FileInfo rename(NodeRef fileFolderRef, String newName) throws FileNotFoundException;
}
