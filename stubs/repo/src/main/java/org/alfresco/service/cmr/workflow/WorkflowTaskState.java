// Stand-in for the repository host: the state of a workflow task.
package org.alfresco.service.cmr.workflow;

public enum WorkflowTaskState {
    IN_PROGRESS,
    COMPLETED
}
