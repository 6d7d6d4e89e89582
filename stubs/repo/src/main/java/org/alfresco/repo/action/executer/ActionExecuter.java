// Stand-in for the repository host: runs one kind of action on a node.
package org.alfresco.repo.action.executer;

import java.util.List;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;

public interface ActionExecuter {

    /** The action definition name, i.e. the executer's bean name. */
    String getName();

    List<ParameterDefinition> getParameterDefinitions();

    void execute(Action action, NodeRef actionedUponNodeRef);
}
