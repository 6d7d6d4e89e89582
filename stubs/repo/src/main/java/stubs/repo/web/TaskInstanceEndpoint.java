// Stand-in for the repository host: GET /api/task-instances/{task_instance_id} answers a workflow task with its type and properties.
package stubs.repo.web;

import java.util.Map;

import org.alfresco.repo.web.scripts.workflow.WorkflowModelBuilder;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class TaskInstanceEndpoint implements HostEndpoint {

    private WorkflowService workflowService;
    private NamespaceService namespaceService;
    private NodeService nodeService;
    private AuthenticationService authenticationService;
    private PersonService personService;

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/task-instances/{task_instance_id}";
    }

    /** {"data": the task's model, with "definition": {"id", "type": {"name"}}} */
    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String taskId = req.getServiceMatch().getTemplateVars().get("task_instance_id");
        WorkflowTask task = workflowService.getTaskById(taskId);
        if (task == null) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Task " + taskId + " does not exist");
        }
        // This stub returns the simple task model plus a definition holding only an id and a type
        // name, while Alfresco's task-instance script returns the detailed model, which includes
        // the workflow instance and a fuller definition.
        Map<String, Object> model = new WorkflowModelBuilder(namespaceService, nodeService, authenticationService,
                personService, workflowService).buildSimple(task, null);
        JSONObject data = new JSONObject(model);
        JSONObject type = new JSONObject().put("name", task.getDefinition().getMetadata().getName().toPrefixString(namespaceService));
        data.put("definition", new JSONObject().put("id", task.getDefinition().getId()).put("type", type));
        return new JSONObject().put("data", data);
    }
}
