// Stand-in for the repository host: a path (execution) of a workflow.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;

public class WorkflowPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final WorkflowInstance instance;
    private final boolean active;

    /**
     * Alfresco's WorkflowPath also carries the node the path is at, which this stub does not.
     */
    public WorkflowPath(String id, WorkflowInstance instance, boolean active) {
        this.id = id;
        this.instance = instance;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public WorkflowInstance getInstance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "WorkflowPath[id=" + id + ",active=" + active + "]";
    }
}
