// Stand-in for the repository host: a file or folder of that name exists already.
package org.alfresco.service.cmr.model;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.NodeRef;

public class FileExistsException extends AlfrescoRuntimeException {

    private static final long serialVersionUID = 1L;

    public FileExistsException(NodeRef parentNodeRef, String name) {
        super("File or folder " + name + " already exists in " + parentNodeRef);
    }
}
