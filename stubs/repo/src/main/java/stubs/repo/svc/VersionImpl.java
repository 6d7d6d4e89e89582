// Stand-in for the repository host: one version of a node, with its frozen state and version properties.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.alfresco.repo.version.VersionBaseModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionType;

public class VersionImpl implements Version {

    private static final long serialVersionUID = 1L;

    public static final String PROP_VERSION_LABEL = "versionLabel";
    public static final String PROP_CREATED = "created";

    private final NodeRef versionedNodeRef;
    private final NodeRef frozenStateNodeRef;
    private final Map<String, Serializable> versionProperties;

    public VersionImpl(NodeRef versionedNodeRef, NodeRef frozenStateNodeRef, Map<String, Serializable> versionProperties) {
        this.versionedNodeRef = versionedNodeRef;
        this.frozenStateNodeRef = frozenStateNodeRef;
        this.versionProperties = versionProperties;
    }

    @Override
    public String getVersionLabel() {
        return (String) versionProperties.get(PROP_VERSION_LABEL);
    }

    @Override
    public VersionType getVersionType() {
        Serializable type = versionProperties.get(VersionBaseModel.PROP_VERSION_TYPE);
        return type == null ? null : VersionType.valueOf(type.toString());
    }

    @Override
    public String getDescription() {
        return (String) versionProperties.get(VersionBaseModel.PROP_DESCRIPTION);
    }

    @Override
    public Date getFrozenModifiedDate() {
        // This stub gives the time the version was made, which is the "created" entry, where
        // Alfresco gives the node's modified date as it was frozen.
        return (Date) versionProperties.get(PROP_CREATED);
    }

    @Override
    public Serializable getVersionProperty(String name) {
        return versionProperties.get(name);
    }

    @Override
    public Map<String, Serializable> getVersionProperties() {
        return Collections.unmodifiableMap(versionProperties);
    }

    @Override
    public NodeRef getVersionedNodeRef() {
        return versionedNodeRef;
    }

    @Override
    public NodeRef getFrozenStateNodeRef() {
        return frozenStateNodeRef;
    }

    @Override
    public String toString() {
        return "Version[" + getVersionLabel() + " of " + versionedNodeRef + "]";
    }
}
