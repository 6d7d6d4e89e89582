// Stand-in for the repository host: a list of nodes as a workflow variable.
package org.alfresco.repo.workflow.activiti;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

public class ActivitiScriptNodeList extends ArrayList<ActivitiScriptNode> {

    private static final long serialVersionUID = 1L;

    public List<NodeRef> getNodeReferences() {
        List<NodeRef> nodeRefs = new ArrayList<NodeRef>(size());
        for (ActivitiScriptNode node : this) {
            nodeRefs.add(node.getNodeRef());
        }
        return nodeRefs;
    }
}
