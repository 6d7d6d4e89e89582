// Stand-in for the repository host: finds a node by a rule, relative to a source node.
package org.alfresco.repo.nodelocator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;

public interface NodeLocator {

    NodeRef getNode(NodeRef source, Map<String, Serializable> params);

    List<ParameterDefinition> getParameterDefinitions();
}
