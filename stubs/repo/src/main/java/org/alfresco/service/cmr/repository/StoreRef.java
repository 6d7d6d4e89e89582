// Stand-in for the repository host: a reference to a node store, "protocol://identifier".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class StoreRef implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String URI_FILLER = "://";
    public static final String PROTOCOL_WORKSPACE = "workspace";
    public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef(PROTOCOL_WORKSPACE, "SpacesStore");

    private final String protocol;
    private final String identifier;

    public StoreRef(String protocol, String identifier) {
        if (protocol == null || identifier == null) {
            throw new IllegalArgumentException("A store reference needs a protocol and an identifier");
        }
        this.protocol = protocol;
        this.identifier = identifier;
    }

    public StoreRef(String string) {
        int index = string == null ? -1 : string.indexOf(URI_FILLER);
        if (index < 0) {
            // This stub throws IllegalArgumentException for a string without "://"; the public
            // class throws AlfrescoRuntimeException, so a catch of either type acts differently
            // against each.
            throw new IllegalArgumentException("Invalid store reference: " + string);
        }
        this.protocol = string.substring(0, index);
        this.identifier = string.substring(index + URI_FILLER.length());
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StoreRef)) {
            return false;
        }
        StoreRef other = (StoreRef) o;
        return protocol.equals(other.protocol) && identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() {
        return protocol.hashCode() * 31 + identifier.hashCode();
    }

    @Override
    public String toString() {
        return protocol + URI_FILLER + identifier;
    }
}
