// Stand-in for the repository host: the node locator registry.
package stubs.repo.nodelocator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.nodelocator.NodeLocator;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.service.cmr.repository.NodeRef;

public class NodeLocatorServiceImpl implements NodeLocatorService {

    private final Map<String, NodeLocator> locators = new ConcurrentHashMap<String, NodeLocator>();

    @Override
    public NodeRef getNode(String locatorName, NodeRef source, Map<String, Serializable> params) {
        NodeLocator locator = locators.get(locatorName);
        if (locator == null) {
            throw new AlfrescoRuntimeException("No node locator registered under the name " + locatorName);
        }
        Map<String, Serializable> parameters = params == null ? Collections.<String, Serializable>emptyMap() : params;
        return locator.getNode(source, parameters);
    }

    @Override
    public void register(String locatorName, NodeLocator locator) {
        locators.put(locatorName, locator);
    }
}
