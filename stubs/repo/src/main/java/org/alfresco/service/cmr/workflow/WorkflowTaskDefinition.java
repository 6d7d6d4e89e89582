// Stand-in for the repository host: the definition of a workflow task (its task type).
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;

import org.alfresco.service.cmr.dictionary.TypeDefinition;

public class WorkflowTaskDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final transient TypeDefinition metadata;

    public WorkflowTaskDefinition(String id, TypeDefinition metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public TypeDefinition getMetadata() {
        return metadata;
    }
}
