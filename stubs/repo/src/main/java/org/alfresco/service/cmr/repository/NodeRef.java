// Stand-in for the repository host: a reference to a node, "protocol://identifier/id".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public final class NodeRef implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern NODE_REF_PATTERN = Pattern.compile("[^:/]+://[^:/]+/[^/]+");

    private final StoreRef storeRef;
    private final String id;

    public NodeRef(StoreRef storeRef, String id) {
        if (storeRef == null || id == null || id.isEmpty()) {
            throw new IllegalArgumentException("A node reference needs a store and an id");
        }
        this.storeRef = storeRef;
        this.id = id;
    }

    public NodeRef(String protocol, String identifier, String id) {
        this(new StoreRef(protocol, identifier), id);
    }

    public NodeRef(String nodeRef) {
        int slash = nodeRef == null ? -1 : nodeRef.lastIndexOf('/');
        // This stub also rejects any string that fails isNodeRef and throws
        // IllegalArgumentException; the public class only needs a slash and throws
        // AlfrescoRuntimeException when there is none.
        if (slash < 0 || !isNodeRef(nodeRef)) {
            throw new IllegalArgumentException("Invalid node reference: " + nodeRef);
        }
        this.storeRef = new StoreRef(nodeRef.substring(0, slash));
        this.id = nodeRef.substring(slash + 1);
    }

    public static boolean isNodeRef(String nodeRef) {
        return nodeRef != null && NODE_REF_PATTERN.matcher(nodeRef).matches();
    }

    /** Node references from a comma-separated list; entries that are no node reference are skipped. */
    public static List<NodeRef> getNodeRefs(String values) {
        List<NodeRef> nodeRefs = new ArrayList<NodeRef>();
        if (values == null) {
            return nodeRefs;
        }
        StringTokenizer tokenizer = new StringTokenizer(values, ",");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (isNodeRef(token)) {
                nodeRefs.add(new NodeRef(token));
            }
        }
        return nodeRefs;
    }

    public StoreRef getStoreRef() {
        return storeRef;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeRef)) {
            return false;
        }
        NodeRef other = (NodeRef) o;
        return id.equals(other.id) && storeRef.equals(other.storeRef);
    }

    @Override
    public int hashCode() {
        return storeRef.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return storeRef.toString() + "/" + id;
    }
}
