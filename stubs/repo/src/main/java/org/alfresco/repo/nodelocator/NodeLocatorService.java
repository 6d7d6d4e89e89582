// Stand-in for the repository host: the registry of node locators, by name.
package org.alfresco.repo.nodelocator;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface NodeLocatorService {

    /** Runs the locator registered under the name; throws if there is none. */
    NodeRef getNode(String locatorName, NodeRef source, Map<String, Serializable> params);

    void register(String locatorName, NodeLocator locator);
}
