// Stand-in for the repository host: a timer of a workflow path.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;
import java.util.Date;

public class WorkflowTimer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final WorkflowPath path;
    private final Date dueDate;

    /**
     * Alfresco's WorkflowTimer also holds the timer's task and an error, and it has an id getter;
     * this stub has none of these.
     */
    public WorkflowTimer(String id, String name, WorkflowPath path, Date dueDate) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.dueDate = dueDate;
    }

    public String getName() {
        return name;
    }

    public WorkflowPath getPath() {
        return path;
    }

    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public String toString() {
        return "WorkflowTimer[id=" + id + ",name=" + name + ",dueDate=" + dueDate + "]";
    }
}
