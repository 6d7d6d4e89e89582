// Stand-in for the repository host: a site link node.
package stubs.repo.svc;

import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Holds the fields of a site link as given to the constructor and returns them unchanged.
 */
public class LinkInfoImpl implements LinkInfo {

    private final NodeRef nodeRef;
    private final String systemName;
    private final String title;
    private final String description;
    private final String url;
    private final boolean internal;

    public LinkInfoImpl(NodeRef nodeRef, String systemName, String title, String description, String url, boolean internal) {
        this.nodeRef = nodeRef;
        this.systemName = systemName;
        this.title = title;
        this.description = description;
        this.url = url;
        this.internal = internal;
    }

    @Override
    public NodeRef getNodeRef() {
        return nodeRef;
    }

    @Override
    public String getSystemName() {
        return systemName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }
}
