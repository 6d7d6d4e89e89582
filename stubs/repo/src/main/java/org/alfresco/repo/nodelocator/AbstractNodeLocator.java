// Stand-in for the repository host: base of a node locator that registers itself under its name.
package org.alfresco.repo.nodelocator;

import java.util.Collections;
import java.util.List;

import org.alfresco.service.cmr.action.ParameterDefinition;

public abstract class AbstractNodeLocator implements NodeLocator {

    private NodeLocatorService nodeLocatorService;

    public void setNodeLocatorService(NodeLocatorService nodeLocatorService) {
        this.nodeLocatorService = nodeLocatorService;
    }

    /** Registers this locator with the node locator service (Spring init-method). */
    public void register() {
        nodeLocatorService.register(getName(), this);
    }

    /** The name the locator is registered and called by. */
    public abstract String getName();

    @Override
    public List<ParameterDefinition> getParameterDefinitions() {
        return Collections.emptyList();
    }
}
