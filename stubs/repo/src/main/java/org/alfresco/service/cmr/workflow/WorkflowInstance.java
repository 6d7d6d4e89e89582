// Stand-in for the repository host: a running or ended workflow.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;
import java.util.Date;

import org.alfresco.service.cmr.repository.NodeRef;

public class WorkflowInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final WorkflowDefinition definition;
    private final String description;
    private final NodeRef initiator;
    private final NodeRef workflowPackage;
    private final NodeRef context;
    private final boolean active;
    private final Date startDate;
    private final Date endDate;

    public WorkflowInstance(String id, WorkflowDefinition definition, String description, NodeRef initiator,
            NodeRef workflowPackage, NodeRef context, boolean active, Date startDate, Date endDate) {
        this.id = id;
        this.definition = definition;
        this.description = description;
        this.initiator = initiator;
        this.workflowPackage = workflowPackage;
        this.context = context;
        this.active = active;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getId() {
        return id;
    }

    /**
     * The definition, description, package and context are stored here but have no getters, unlike
     * Alfresco's WorkflowInstance, which exposes them.
     */
    public NodeRef getInitiator() {
        return initiator;
    }

    public boolean isActive() {
        return active;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        return "WorkflowInstance[id=" + id + ",definition=" + definition + ",active=" + active + "]";
    }
}
