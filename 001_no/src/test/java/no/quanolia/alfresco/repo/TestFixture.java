/*
 * Builds in-memory Alfresco repository and workflow objects for unit tests without contacting a
 * server: node references in the workspace SpacesStore, workflow tasks in progress, and workflow
 * instances with a generated definition.
 */
package no.quanolia.alfresco.repo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;

public class TestFixture {
  
  public static NodeRef createNodeRef(String nodeRefId) {
    return new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, nodeRefId);
  }
  
  /**
   * Delegates to the two-argument form with an empty, mutable property map.
   */
  public static WorkflowTask getWorkflowTask(String nodeRef) {
    Map<QName, Serializable> props = new HashMap<QName, Serializable>();
    return getWorkflowTask(nodeRef, props);
  }

  /**
   * The string is used as the task id and is not resolved as a node; the state is IN_PROGRESS and
   * every other field is null.
   */
  public static WorkflowTask getWorkflowTask(String nodeRef, Map<QName, Serializable> props) {
    return new WorkflowTask(nodeRef, null, null, null, null, WorkflowTaskState.IN_PROGRESS, null, props);
  }

  public static WorkflowInstance getWorkflowInstance(String instanceId, NodeRef initiator) {
    // The definition id, name and title come from the instance id: "42" gives id wfd-42 and name
    // and title "Workflow definition 42".
    WorkflowDefinition workflowDefinition = new WorkflowDefinition("wfd-" + instanceId, "Workflow definition " + instanceId, "", "Workflow definition " + instanceId, "", null);
    // The seventh argument marks the instance as active.
    WorkflowInstance workflowInstance = new WorkflowInstance(instanceId, workflowDefinition, "", initiator, null, null, true, null, null);
    return workflowInstance;
  }
  
}
