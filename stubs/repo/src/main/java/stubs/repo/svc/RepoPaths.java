// Stand-in for the repository host: resolves prefixed child-name paths such as /app:company_home/cm:Foo.
package stubs.repo.svc;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;

public final class RepoPaths {

    private RepoPaths() {
    }

    /** The node at a path of child association names below the store root, or null. */
    public static NodeRef resolve(NodeService nodeService, NamespacePrefixResolver resolver, StoreRef storeRef, String path) {
        return resolve(nodeService, resolver, nodeService.getRootNode(storeRef), path);
    }

    /** The node at a path of child association names below a start node, or null. */
    public static NodeRef resolve(NodeService nodeService, NamespacePrefixResolver resolver, NodeRef start, String path) {
        NodeRef current = start;
        if (path == null) {
            return current;
        }
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            QName name = QName.createQName(ISO9075.decode(segment), resolver);
            NodeRef next = null;
            for (ChildAssociationRef assoc : nodeService.getChildAssocs(current)) {
                if (name.equals(assoc.getQName())) {
                    next = assoc.getChildRef();
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }
}
