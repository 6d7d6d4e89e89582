// Stand-in for the repository host: a file or folder node as the file/folder service sees it.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class FileInfoImpl implements FileInfo {

    private final NodeRef nodeRef;
    private final QName type;
    private final boolean folder;
    private final Map<QName, Serializable> properties;

    public FileInfoImpl(NodeRef nodeRef, QName type, boolean folder, Map<QName, Serializable> properties) {
        this.nodeRef = nodeRef;
        this.type = type;
        this.folder = folder;
        this.properties = properties;
    }

    @Override
    public NodeRef getNodeRef() {
        return nodeRef;
    }

    @Override
    public String getName() {
        return (String) properties.get(ContentModel.PROP_NAME);
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public QName getType() {
        return type;
    }

    @Override
    public Map<QName, Serializable> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "FileInfo[" + getName() + ", " + nodeRef + (folder ? ", folder" : "") + "]";
    }
}
