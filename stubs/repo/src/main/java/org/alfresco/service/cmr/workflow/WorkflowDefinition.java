// Stand-in for the repository host: a deployed workflow definition.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;

public class WorkflowDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String version;
    private final String title;
    private final String description;
    private final WorkflowTaskDefinition startTaskDefinition;

    public WorkflowDefinition(String id, String name, String version, String title, String description,
            WorkflowTaskDefinition startTaskDefinition) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.title = title;
        this.description = description;
        this.startTaskDefinition = startTaskDefinition;
    }

    public String getId() {
        return id;
    }

    /**
     * Only the id and name have getters in this stub, while Alfresco's WorkflowDefinition also
     * exposes the version, title, description and start task definition.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "WorkflowDefinition[id=" + id + ",name=" + name + ",version=" + version + ",title=" + title + "]";
    }
}
