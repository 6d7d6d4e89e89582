// Stand-in for the repository host: builds the web script model of workflow tasks.
package org.alfresco.repo.web.scripts.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;

/**
 * A task becomes a map with id, url, name, title, description, state, path, isPooled, isEditable,
 * isClaimable, outcome, owner, properties (keyed "prefix_name") and workflowInstance. Dates are ISO
 * 8601 strings and node references strings.
 */
public class WorkflowModelBuilder {

    private final NamespaceService namespaceService;
    private final NodeService nodeService;
    private final AuthenticationService authenticationService;
    private final PersonService personService;
    private final WorkflowService workflowService;

    public WorkflowModelBuilder(NamespaceService namespaceService, NodeService nodeService,
            AuthenticationService authenticationService, PersonService personService, WorkflowService workflowService) {
        this.namespaceService = namespaceService;
        this.nodeService = nodeService;
        this.authenticationService = authenticationService;
        this.personService = personService;
        this.workflowService = workflowService;
    }

    /** The task's model; propertyFilters, when not empty, names the properties ("prefix_name") to include. */
    public Map<String, Object> buildSimple(WorkflowTask task, Collection<String> propertyFilters) {
        // This stub's task model has only the keys put below, while the public builder's task
        // model also includes flags such as isReassignable and isReleasable.
        String currentUser = authenticationService.getCurrentUserName();
        Map<QName, Serializable> properties = task.getProperties();
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("id", task.getId());
        model.put("url", "api/task-instances/" + task.getId());
        model.put("name", task.getName());
        model.put("title", task.getTitle());
        model.put("description", task.getDescription());
        model.put("state", task.getState().name());
        model.put("path", task.getPath() == null ? null : "api/workflow-paths/" + task.getPath().getId());
        Object pooledActors = properties.get(WorkflowModel.ASSOC_POOLED_ACTORS);
        boolean inProgress = task.getState() == WorkflowTaskState.IN_PROGRESS;
        model.put("isPooled", pooledActors instanceof Collection && !((Collection<?>) pooledActors).isEmpty());
        model.put("isEditable", inProgress && workflowService.isTaskEditable(task, currentUser, false));
        model.put("isClaimable", inProgress && workflowService.isTaskClaimable(task, currentUser));
        model.put("outcome", properties.get(WorkflowModel.PROP_OUTCOME));
        model.put("owner", person((String) properties.get(ContentModel.PROP_OWNER)));

        Map<String, Object> propertyModel = new HashMap<String, Object>();
        for (Map.Entry<QName, Serializable> entry : properties.entrySet()) {
            String name = entry.getKey().toPrefixString(namespaceService).replace(':', '_');
            if (propertyFilters == null || propertyFilters.isEmpty() || propertyFilters.contains(name)) {
                propertyModel.put(name, value(entry.getValue()));
            }
        }
        model.put("properties", propertyModel);

        WorkflowInstance instance = task.getPath() == null ? null : task.getPath().getInstance();
        if (instance != null) {
            Map<String, Object> instanceModel = new HashMap<String, Object>();
            instanceModel.put("id", instance.getId());
            instanceModel.put("url", "api/workflow-instances/" + instance.getId());
            instanceModel.put("isActive", instance.isActive());
            instanceModel.put("startDate", value(instance.getStartDate()));
            instanceModel.put("endDate", value(instance.getEndDate()));
            instanceModel.put("initiator", instance.getInitiator() == null ? null
                    : person(personService.getPerson(instance.getInitiator()).getUserName()));
            model.put("workflowInstance", instanceModel);
        }
        return model;
    }

    private Map<String, Object> person(String userName) {
        if (userName == null || !personService.personExists(userName)) {
            return null;
        }
        NodeRef person = personService.getPerson(userName);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("userName", userName);
        model.put("firstName", nodeService.getProperty(person, ContentModel.PROP_FIRSTNAME));
        model.put("lastName", nodeService.getProperty(person, ContentModel.PROP_LASTNAME));
        return model;
    }

    private Object value(Object value) {
        if (value instanceof Date) {
            return ISO8601DateFormat.format((Date) value);
        }
        if (value instanceof NodeRef || value instanceof QName) {
            return value.toString();
        }
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                values.add(value(item));
            }
            return values;
        }
        return value;
    }
}
