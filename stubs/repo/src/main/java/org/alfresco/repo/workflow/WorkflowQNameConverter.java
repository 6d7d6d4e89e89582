// Stand-in for the repository host: maps a QName "prefix:name" to the workflow variable name "prefix_name" and back.
package org.alfresco.repo.workflow;

import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class WorkflowQNameConverter {

    private final NamespaceService namespaceService;

    public WorkflowQNameConverter(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    /** A QName without namespace maps to its local name; any other to "prefix_localName". */
    public String mapQNameToName(QName qname) {
        if (qname.getNamespaceURI() == null || qname.getNamespaceURI().isEmpty()) {
            return qname.getLocalName();
        }
        return qname.toPrefixString(namespaceService).replace(':', '_');
    }

    /** "prefix_localName" with a known prefix maps to that QName; any other name to a QName without namespace. */
    public QName mapNameToQName(String name) {
        int split = name.indexOf('_');
        if (split > 0) {
            String uri = namespaceURI(name.substring(0, split));
            if (uri != null) {
                return QName.createQName(uri, name.substring(split + 1));
            }
        }
        return QName.createQName("", name);
    }

    private String namespaceURI(String prefix) {
        try {
            return namespaceService.getNamespaceURI(prefix);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
