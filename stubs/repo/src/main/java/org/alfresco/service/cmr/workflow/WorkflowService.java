// Stand-in for the repository host: the workflow service.
package org.alfresco.service.cmr.workflow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface WorkflowService {

    WorkflowDefinition getDefinitionByName(String workflowName);

    List<WorkflowDefinition> getAllDefinitionsByName(String workflowName);

    NodeRef createPackage(NodeRef container);

    WorkflowPath startWorkflow(String workflowDefinitionId, Map<QName, Serializable> parameters);

    WorkflowPath signal(String pathId, String transitionId);

    WorkflowInstance getWorkflowById(String workflowId);

    List<WorkflowInstance> getWorkflows(String workflowDefinitionId);

    List<WorkflowInstance> getActiveWorkflows();

    List<WorkflowInstance> getActiveWorkflows(String workflowDefinitionId);

    WorkflowInstance cancelWorkflow(String workflowId);

    WorkflowInstance deleteWorkflow(String workflowId);

    List<WorkflowTimer> getTimers(String workflowId);

    List<WorkflowTask> getTasksForWorkflowPath(String pathId);

    WorkflowTask getStartTask(String workflowInstanceId);

    WorkflowTask getTaskById(String taskId);

    List<WorkflowTask> queryTasks(WorkflowTaskQuery query);

    List<WorkflowTask> queryTasks(WorkflowTaskQuery query, boolean sameSession);

    List<WorkflowTask> getAssignedTasks(String authority, WorkflowTaskState state);

    List<WorkflowTask> getAssignedTasks(String authority, WorkflowTaskState state, boolean lazyInitialization);

    List<WorkflowTask> getPooledTasks(String authority);

    List<WorkflowTask> getPooledTasks(String authority, boolean lazyInitialization);

    WorkflowTask updateTask(String taskId, Map<QName, Serializable> properties, Map<QName, List<NodeRef>> add,
            Map<QName, List<NodeRef>> remove);

    WorkflowTask endTask(String taskId, String transitionId);

    boolean isTaskEditable(WorkflowTask task, String username, boolean refreshTask);

    boolean isTaskClaimable(WorkflowTask task, String username);
}
