// Stand-in for the repository host: the workflow service as an adapter over the Activiti engine.
package stubs.repo.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.persistence.entity.IdentityLinkEntity;
import org.activiti.engine.impl.persistence.entity.JobEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.Job;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.IdentityLinkType;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskInfo;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.WorkflowQNameConverter;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowException;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskDefinition;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.cmr.workflow.WorkflowTimer;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import stubs.repo.dictionary.TypeConversion;

/**
 * Ids carry the engine prefix: definitions "activiti$&lt;processDefinitionId&gt;" (named
 * "activiti$&lt;processKey&gt;"), workflows "activiti$&lt;processInstanceId&gt;", paths
 * "activiti$&lt;executionId&gt;", tasks "activiti$&lt;taskId&gt;", the start task
 * "activiti$start&lt;processInstanceId&gt;". Properties are workflow variables named by
 * {@link WorkflowQNameConverter}; node references travel as {@link ActivitiScriptNode} and lists of
 * them as {@link ActivitiScriptNodeList}.
 */
public class ActivitiWorkflowService implements WorkflowService, ApplicationContextAware {

    public static final String ENGINE_PREFIX = "activiti$";
    private static final String START_TASK_PREFIX = "start";
    private static final String INITIATOR = "initiator";
    private static final String PACKAGES_FOLDER = "Workflow Packages";
    private static final int DEFAULT_PRIORITY = 2;

    private ApplicationContext applicationContext;
    private RuntimeService runtimeService;
    private TaskService taskService;
    private RepositoryService repositoryService;
    private HistoryService historyService;
    private ManagementService managementService;

    public void setProcessEngine(ProcessEngine processEngine) {
        this.runtimeService = processEngine.getRuntimeService();
        this.taskService = processEngine.getTaskService();
        this.repositoryService = processEngine.getRepositoryService();
        this.historyService = processEngine.getHistoryService();
        this.managementService = processEngine.getManagementService();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private ServiceRegistry services() {
        return (ServiceRegistry) applicationContext.getBean("ServiceRegistry");
    }

    private WorkflowQNameConverter converter() {
        return new WorkflowQNameConverter(services().getNamespaceService());
    }

    // ---- definitions ----

    @Override
    public WorkflowDefinition getDefinitionByName(String workflowName) {
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(localId(workflowName)).latestVersion().singleResult();
        return definition == null ? null : toDefinition(definition);
    }

    @Override
    public List<WorkflowDefinition> getAllDefinitionsByName(String workflowName) {
        List<WorkflowDefinition> result = new ArrayList<WorkflowDefinition>();
        for (ProcessDefinition definition : repositoryService.createProcessDefinitionQuery()
                .processDefinitionKey(localId(workflowName)).orderByProcessDefinitionVersion().desc().list()) {
            result.add(toDefinition(definition));
        }
        return result;
    }

    // ---- starting and driving workflows ----

    @Override
    public NodeRef createPackage(NodeRef container) {
        // A given container comes back as it is, and a new package is a plain cm:folder, so this
        // stub never adds the bpm:workflowPackage aspect that Alfresco's service puts on a
        // package.
        if (container != null) {
            return container;
        }
        NodeService nodeService = services().getNodeService();
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        NodeRef packages = nodeService.getChildByName(root, ContentModel.ASSOC_CONTAINS, PACKAGES_FOLDER);
        if (packages == null) {
            packages = createFolder(root, PACKAGES_FOLDER);
        }
        return createFolder(packages, "pkg_" + UUID.randomUUID());
    }

    private NodeRef createFolder(NodeRef parent, String name) {
        Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
        properties.put(ContentModel.PROP_NAME, name);
        return services().getNodeService().createNode(parent, ContentModel.ASSOC_CONTAINS,
                QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), QName.createValidLocalName(name)),
                ContentModel.TYPE_FOLDER, properties).getChildRef();
    }

    @Override
    public WorkflowPath startWorkflow(String workflowDefinitionId, Map<QName, Serializable> parameters) {
        ProcessDefinition definition = repositoryService.getProcessDefinition(localId(workflowDefinitionId));
        WorkflowQNameConverter converter = converter();
        Map<String, Object> variables = new HashMap<String, Object>();
        if (parameters != null) {
            for (Map.Entry<QName, Serializable> entry : parameters.entrySet()) {
                variables.put(converter.mapQNameToName(entry.getKey()), toVariable(entry.getKey(), entry.getValue(), null));
            }
        }
        String packageName = converter.mapQNameToName(WorkflowModel.ASSOC_PACKAGE);
        if (variables.get(packageName) == null) {
            variables.put(packageName, new ActivitiScriptNode(createPackage(null), services()));
        }
        String priorityName = converter.mapQNameToName(WorkflowModel.PROP_WORKFLOW_PRIORITY);
        if (variables.get(priorityName) == null) {
            variables.put(priorityName, DEFAULT_PRIORITY);
        }
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        if (user != null && services().getPersonService().personExists(user)) {
            variables.put(INITIATOR, new ActivitiScriptNode(services().getPersonService().getPerson(user), services()));
        }
        Authentication.setAuthenticatedUserId(user);
        try {
            ProcessInstance instance = runtimeService.startProcessInstanceById(definition.getId(), variables);
            return toPath(instance.getId(), instance.getProcessInstanceId());
        } finally {
            Authentication.setAuthenticatedUserId(null);
        }
    }

    @Override
    public WorkflowPath signal(String pathId, String transitionId) {
        String executionId = localId(pathId);
        Execution execution = runtimeService.createExecutionQuery().executionId(executionId).singleResult();
        if (execution == null) {
            throw new WorkflowException("No workflow path " + pathId);
        }
        runtimeService.signal(executionId);
        return toPath(executionId, execution.getProcessInstanceId());
    }

    // ---- workflows ----

    @Override
    public WorkflowInstance getWorkflowById(String workflowId) {
        HistoricProcessInstance instance = historicProcess(localId(workflowId));
        return instance == null ? null : toInstance(instance);
    }

    @Override
    public List<WorkflowInstance> getWorkflows(String workflowDefinitionId) {
        List<WorkflowInstance> result = new ArrayList<WorkflowInstance>();
        for (HistoricProcessInstance instance : historyService.createHistoricProcessInstanceQuery()
                .processDefinitionId(localId(workflowDefinitionId)).list()) {
            result.add(toInstance(instance));
        }
        return result;
    }

    @Override
    public List<WorkflowInstance> getActiveWorkflows() {
        return toInstances(historyService.createHistoricProcessInstanceQuery().unfinished().list());
    }

    @Override
    public List<WorkflowInstance> getActiveWorkflows(String workflowDefinitionId) {
        return toInstances(historyService.createHistoricProcessInstanceQuery()
                .processDefinitionId(localId(workflowDefinitionId)).unfinished().list());
    }

    private List<WorkflowInstance> toInstances(List<HistoricProcessInstance> instances) {
        List<WorkflowInstance> result = new ArrayList<WorkflowInstance>();
        for (HistoricProcessInstance instance : instances) {
            result.add(toInstance(instance));
        }
        return result;
    }

    @Override
    public WorkflowInstance cancelWorkflow(String workflowId) {
        String processInstanceId = localId(workflowId);
        if (runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult() != null) {
            runtimeService.deleteProcessInstance(processInstanceId, "cancelled");
        }
        return getWorkflowById(workflowId);
    }

    @Override
    public WorkflowInstance deleteWorkflow(String workflowId) {
        WorkflowInstance instance = getWorkflowById(workflowId);
        if (instance == null) {
            throw new WorkflowException("No workflow " + workflowId);
        }
        String processInstanceId = localId(workflowId);
        if (runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult() != null) {
            runtimeService.deleteProcessInstance(processInstanceId, "deleted");
        }
        historyService.deleteHistoricProcessInstance(processInstanceId);
        return instance;
    }

    @Override
    public List<WorkflowTimer> getTimers(String workflowId) {
        List<WorkflowTimer> result = new ArrayList<WorkflowTimer>();
        for (Job job : managementService.createJobQuery().processInstanceId(localId(workflowId)).timers().list()) {
            String name = job instanceof JobEntity ? ((JobEntity) job).getJobHandlerConfiguration() : null;
            result.add(new WorkflowTimer(ENGINE_PREFIX + job.getId(), name,
                    toPath(job.getExecutionId(), job.getProcessInstanceId()), job.getDuedate()));
        }
        return result;
    }

    // ---- tasks ----

    @Override
    public List<WorkflowTask> getTasksForWorkflowPath(String pathId) {
        String executionId = localId(pathId);
        Execution execution = runtimeService.createExecutionQuery().executionId(executionId).singleResult();
        List<Task> tasks;
        if (execution != null && executionId.equals(execution.getProcessInstanceId())) {
            tasks = taskService.createTaskQuery().processInstanceId(executionId).list();
        } else {
            tasks = taskService.createTaskQuery().executionId(executionId).list();
        }
        return toTasks(tasks);
    }

    @Override
    public WorkflowTask getStartTask(String workflowInstanceId) {
        String processInstanceId = localId(workflowInstanceId);
        if (processInstanceId.startsWith(START_TASK_PREFIX)) {
            processInstanceId = processInstanceId.substring(START_TASK_PREFIX.length());
        }
        HistoricProcessInstance instance = historicProcess(processInstanceId);
        if (instance == null) {
            return null;
        }
        String formKey = startFormKey(instance.getProcessDefinitionId());
        Map<QName, Serializable> properties = toProperties(processVariables(instance));
        properties.put(WorkflowModel.PROP_START_DATE, instance.getStartTime());
        return new WorkflowTask(ENGINE_PREFIX + START_TASK_PREFIX + processInstanceId, taskDefinition(formKey), formKey,
                formKey, (String) properties.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION), WorkflowTaskState.COMPLETED,
                toPath(processInstanceId, processInstanceId), properties);
    }

    @Override
    public WorkflowTask getTaskById(String taskId) {
        String id = localId(taskId);
        if (id.startsWith(START_TASK_PREFIX)) {
            return getStartTask(id);
        }
        Task task = taskService.createTaskQuery().taskId(id).singleResult();
        if (task != null) {
            return toTask(task);
        }
        HistoricTaskInstance historic = historyService.createHistoricTaskInstanceQuery().taskId(id).singleResult();
        return historic == null ? null : toHistoricTask(historic);
    }

    @Override
    public List<WorkflowTask> queryTasks(WorkflowTaskQuery query) {
        return queryTasks(query, false);
    }

    @Override
    public List<WorkflowTask> queryTasks(WorkflowTaskQuery query, boolean sameSession) {
        List<WorkflowTask> found = new ArrayList<WorkflowTask>();
        WorkflowTaskState state = query.getTaskState();
        if (state == null || state == WorkflowTaskState.IN_PROGRESS) {
            org.activiti.engine.task.TaskQuery taskQuery = taskService.createTaskQuery();
            if (query.getProcessId() != null) {
                taskQuery.processInstanceId(localId(query.getProcessId()));
            }
            if (query.getActorId() != null) {
                taskQuery.taskAssignee(query.getActorId());
            }
            if (!Boolean.FALSE.equals(query.isActive())) {
                found.addAll(toTasks(taskQuery.list()));
            }
        }
        if (state == null || state == WorkflowTaskState.COMPLETED) {
            HistoricTaskInstanceQuery taskQuery = historyService.createHistoricTaskInstanceQuery().finished();
            if (query.getProcessId() != null) {
                taskQuery.processInstanceId(localId(query.getProcessId()));
            }
            if (query.getActorId() != null) {
                taskQuery.taskAssignee(query.getActorId());
            }
            if (Boolean.TRUE.equals(query.isActive())) {
                taskQuery.processUnfinished();
            } else if (Boolean.FALSE.equals(query.isActive())) {
                taskQuery.processFinished();
            }
            for (HistoricTaskInstance task : taskQuery.list()) {
                found.add(toHistoricTask(task));
            }
        }
        // This stub filters only on process id, actor, state, active flag, task name and custom
        // properties. Other query settings, such as task id, process name, workflow definition
        // name and limit, are ignored here, though Alfresco's service applies them.
        List<WorkflowTask> result = new ArrayList<WorkflowTask>();
        for (WorkflowTask task : found) {
            if (matches(task, query)) {
                result.add(task);
            }
        }
        // In this stub, any requested order sorts by due date, ascending with missing dates last.
        // Alfresco's service sorts by the fields and direction that the query's order names.
        if (query.getOrderBy() != null && query.getOrderBy().length > 0) {
            result.sort(Comparator.comparing((WorkflowTask task) -> (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE),
                    Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return result;
    }

    private boolean matches(WorkflowTask task, WorkflowTaskQuery query) {
        if (query.getTaskName() != null
                && !query.getTaskName().toPrefixString(services().getNamespaceService()).equals(task.getName())) {
            return false;
        }
        return matchesProperties(task, query.getTaskCustomProps()) && matchesProperties(task, query.getProcessCustomProps());
    }

    private boolean matchesProperties(WorkflowTask task, Map<QName, Object> wanted) {
        if (wanted != null) {
            for (Map.Entry<QName, Object> entry : wanted.entrySet()) {
                if (!Objects.equals(toProperty(entry.getValue()), task.getProperties().get(entry.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<WorkflowTask> getAssignedTasks(String authority, WorkflowTaskState state) {
        if (state == WorkflowTaskState.COMPLETED) {
            List<WorkflowTask> result = new ArrayList<WorkflowTask>();
            for (HistoricTaskInstance task : historyService.createHistoricTaskInstanceQuery().finished()
                    .taskAssignee(authority).list()) {
                result.add(toHistoricTask(task));
            }
            return result;
        }
        return toTasks(taskService.createTaskQuery().taskAssignee(authority).list());
    }

    @Override
    public List<WorkflowTask> getAssignedTasks(String authority, WorkflowTaskState state, boolean lazyInitialization) {
        // This stub ignores lazyInitialization and always builds each task in full, while
        // Alfresco's service can defer loading task properties.
        return getAssignedTasks(authority, state);
    }

    /** Unassigned tasks whose candidates name the user or one of the user's groups (nested groups included). */
    @Override
    public List<WorkflowTask> getPooledTasks(String authority) {
        Map<String, Task> tasks = new LinkedHashMap<String, Task>();
        for (Task task : taskService.createTaskQuery().taskCandidateUser(authority).list()) {
            tasks.put(task.getId(), task);
        }
        List<String> groups = groupsOf(authority);
        if (!groups.isEmpty()) {
            for (Task task : taskService.createTaskQuery().taskCandidateGroupIn(groups).list()) {
                tasks.put(task.getId(), task);
            }
        }
        return toTasks(new ArrayList<Task>(tasks.values()));
    }

    @Override
    public List<WorkflowTask> getPooledTasks(String authority, boolean lazyInitialization) {
        return getPooledTasks(authority);
    }

    private List<String> groupsOf(String user) {
        List<String> groups = new ArrayList<String>();
        for (String authority : services().getAuthorityService().getAuthoritiesForUser(user)) {
            if (authority.startsWith("GROUP_")) {
                groups.add(authority);
            }
        }
        return groups;
    }

    @Override
    public WorkflowTask updateTask(String taskId, Map<QName, Serializable> properties, Map<QName, List<NodeRef>> add,
            Map<QName, List<NodeRef>> remove) {
        String id = localId(taskId);
        Task task = taskService.createTaskQuery().taskId(id).singleResult();
        if (task == null) {
            throw new WorkflowException("No task in progress with id " + taskId);
        }
        WorkflowQNameConverter converter = converter();
        Map<QName, Serializable> current = toTask(task).getProperties();
        boolean taskChanged = false;
        if (properties != null) {
            for (Map.Entry<QName, Serializable> entry : properties.entrySet()) {
                QName name = entry.getKey();
                Serializable value = entry.getValue();
                // A value takes its property's type, as the model gives it (an Integer for a d:double becomes a Double).
                PropertyDefinition definition = services().getDictionaryService().getProperty(name);
                if (definition != null && definition.getDataType() != null) {
                    value = TypeConversion.convert(definition.getDataType().getName(), value);
                }
                // This stub skips bpm:pooledActors, so updating a task never changes its
                // candidates, unlike Alfresco's service, which rewrites the task's candidate links
                // from that property.
                if (Objects.equals(current.get(name), value) || name.equals(WorkflowModel.PROP_TASK_ID)
                        || name.equals(WorkflowModel.PROP_START_DATE) || name.equals(WorkflowModel.ASSOC_POOLED_ACTORS)) {
                    continue;
                }
                if (name.equals(ContentModel.PROP_OWNER)) {
                    taskService.setAssignee(id, (String) value);
                    continue;
                }
                if (name.equals(WorkflowModel.PROP_DUE_DATE)) {
                    task.setDueDate((Date) value);
                    taskChanged = true;
                } else if (name.equals(WorkflowModel.PROP_PRIORITY) && value != null) {
                    task.setPriority(((Number) value).intValue());
                    taskChanged = true;
                } else if (name.equals(WorkflowModel.PROP_DESCRIPTION)) {
                    task.setDescription((String) value);
                    taskChanged = true;
                }
                String variable = converter.mapQNameToName(name);
                taskService.setVariableLocal(id, variable, toVariable(name, value, taskService.getVariable(id, variable)));
            }
        }
        if (taskChanged) {
            // Setting a task variable raises the task's revision, so the fields go on a fresh copy.
            Task fresh = taskService.createTaskQuery().taskId(id).singleResult();
            fresh.setDueDate(task.getDueDate());
            fresh.setPriority(task.getPriority());
            fresh.setDescription(task.getDescription());
            taskService.saveTask(fresh);
        }
        changeAssociations(id, add, true);
        changeAssociations(id, remove, false);
        return getTaskById(taskId);
    }

    private void changeAssociations(String taskId, Map<QName, List<NodeRef>> changes, boolean add) {
        if (changes == null) {
            return;
        }
        WorkflowQNameConverter converter = converter();
        for (Map.Entry<QName, List<NodeRef>> entry : changes.entrySet()) {
            String variable = converter.mapQNameToName(entry.getKey());
            ActivitiScriptNodeList nodes = new ActivitiScriptNodeList();
            Object value = taskService.getVariable(taskId, variable);
            if (value instanceof ActivitiScriptNode) {
                nodes.add((ActivitiScriptNode) value);
            } else if (value instanceof ActivitiScriptNodeList) {
                nodes.addAll((ActivitiScriptNodeList) value);
            }
            for (NodeRef nodeRef : entry.getValue()) {
                ActivitiScriptNode node = new ActivitiScriptNode(nodeRef, services());
                if (add && !nodes.contains(node)) {
                    nodes.add(node);
                } else if (!add) {
                    nodes.remove(node);
                }
            }
            AssociationDefinition association = services().getDictionaryService().getAssociation(entry.getKey());
            if (association != null && !association.isTargetMany()) {
                taskService.setVariableLocal(taskId, variable, nodes.isEmpty() ? null : nodes.get(nodes.size() - 1));
            } else {
                taskService.setVariableLocal(taskId, variable, nodes);
            }
        }
    }

    /**
     * Sets the task type's outcome property (named by the default of bpm:outcomePropertyName) to the
     * transition when one is given, else to its default when it has no value; copies the outcome to
     * bpm:outcome and completes the task as the current user (who claims it if unassigned).
     */
    @Override
    public WorkflowTask endTask(String taskId, String transitionId) {
        String id = localId(taskId);
        Task task = taskService.createTaskQuery().taskId(id).singleResult();
        if (task == null) {
            throw new WorkflowException("No task in progress with id " + taskId);
        }
        WorkflowQNameConverter converter = converter();
        String outcomeVariable = converter.mapQNameToName(WorkflowModel.PROP_OUTCOME);
        TypeDefinition type = taskType(formKey(task));
        QName outcomeProperty = outcomeProperty(type);
        if (outcomeProperty != null) {
            String variable = converter.mapQNameToName(outcomeProperty);
            if (transitionId != null) {
                taskService.setVariableLocal(id, variable, transitionId);
            } else if (taskService.getVariable(id, variable) == null) {
                PropertyDefinition definition = type.getProperties().get(outcomeProperty);
                if (definition != null && definition.getDefaultValue() != null) {
                    taskService.setVariableLocal(id, variable, definition.getDefaultValue());
                }
            }
            taskService.setVariableLocal(id, outcomeVariable, taskService.getVariable(id, variable));
        } else if (transitionId != null) {
            taskService.setVariableLocal(id, outcomeVariable, transitionId);
        }
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        if (task.getAssignee() == null && user != null) {
            taskService.setAssignee(id, user);
        }
        Authentication.setAuthenticatedUserId(user);
        try {
            taskService.complete(id);
        } finally {
            Authentication.setAuthenticatedUserId(null);
        }
        return toHistoricTask(historyService.createHistoricTaskInstanceQuery().taskId(id).singleResult());
    }

    private TypeDefinition taskType(String formKey) {
        return formKey == null ? null : services().getDictionaryService().getType(typeName(formKey));
    }

    /** The property named by the default of the type's bpm:outcomePropertyName. */
    private QName outcomeProperty(TypeDefinition type) {
        if (type == null) {
            return null;
        }
        PropertyDefinition definition = type.getProperties().get(WorkflowModel.PROP_OUTCOME_PROPERTY_NAME);
        String name = definition == null ? null : definition.getDefaultValue();
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        name = name.trim();
        return name.startsWith("{") ? QName.createQName(name) : QName.resolveToQName(services().getNamespaceService(), name);
    }

    @Override
    public boolean isTaskEditable(WorkflowTask task, String username, boolean refreshTask) {
        WorkflowTask current = refreshTask ? getTaskById(task.getId()) : task;
        if (current == null || current.getState() != WorkflowTaskState.IN_PROGRESS) {
            return false;
        }
        Serializable owner = current.getProperties().get(ContentModel.PROP_OWNER);
        return owner == null ? isTaskClaimable(current, username) : owner.equals(username);
    }

    @Override
    public boolean isTaskClaimable(WorkflowTask task, String username) {
        if (task.getProperties().get(ContentModel.PROP_OWNER) != null) {
            return false;
        }
        List<String> groups = groupsOf(username);
        for (IdentityLink link : candidateLinks(localId(task.getId()))) {
            if (username.equals(link.getUserId()) || (link.getGroupId() != null && groups.contains(link.getGroupId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The task's candidate users and groups, read from the stored identity links. The engine's
     * getIdentityLinksForTask adds an unsaved assignee link (without id) to the task it caches; when
     * called inside a running command (a listener that queries and then ends tasks) that link is
     * deleted with the task and the engine fails on its missing id.
     */
    private List<IdentityLink> candidateLinks(String taskId) {
        List<IdentityLink> links = new ArrayList<IdentityLink>();
        for (IdentityLinkEntity link : managementService.executeCommand((Command<List<IdentityLinkEntity>>) commandContext ->
                commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId))) {
            if (IdentityLinkType.CANDIDATE.equals(link.getType())) {
                links.add(link);
            }
        }
        return links;
    }

    // ---- values ----

    private List<WorkflowTask> toTasks(List<Task> tasks) {
        List<WorkflowTask> result = new ArrayList<WorkflowTask>();
        for (Task task : tasks) {
            result.add(toTask(task));
        }
        return result;
    }

    private WorkflowTask toTask(Task task) {
        Map<QName, Serializable> properties = toProperties(taskService.getVariables(task.getId()));
        addTaskProperties(task, properties);
        properties.put(ContentModel.PROP_OWNER, task.getAssignee());
        ArrayList<NodeRef> pooledActors = new ArrayList<NodeRef>();
        for (IdentityLink link : candidateLinks(task.getId())) {
            NodeRef actor = link.getUserId() != null ? personNode(link.getUserId())
                    : services().getAuthorityService().getAuthorityNodeRef(link.getGroupId());
            if (actor != null) {
                pooledActors.add(actor);
            }
        }
        properties.put(WorkflowModel.ASSOC_POOLED_ACTORS, pooledActors);
        return newTask(task, WorkflowTaskState.IN_PROGRESS, properties);
    }

    private WorkflowTask toHistoricTask(HistoricTaskInstance task) {
        Map<String, Object> variables = new HashMap<String, Object>();
        for (HistoricVariableInstance variable : historyService.createHistoricVariableInstanceQuery()
                .processInstanceId(task.getProcessInstanceId()).excludeTaskVariables().list()) {
            variables.put(variable.getVariableName(), variable.getValue());
        }
        for (HistoricVariableInstance variable : historyService.createHistoricVariableInstanceQuery().taskId(task.getId()).list()) {
            variables.put(variable.getVariableName(), variable.getValue());
        }
        Map<QName, Serializable> properties = toProperties(variables);
        addTaskProperties(task, properties);
        properties.put(ContentModel.PROP_OWNER, task.getAssignee());
        properties.put(WorkflowModel.PROP_COMPLETION_DATE, task.getEndTime());
        WorkflowTaskState state = task.getEndTime() == null ? WorkflowTaskState.IN_PROGRESS : WorkflowTaskState.COMPLETED;
        return newTask(task, state, properties);
    }

    private void addTaskProperties(TaskInfo task, Map<QName, Serializable> properties) {
        properties.put(WorkflowModel.PROP_TASK_ID, task.getId());
        properties.put(WorkflowModel.PROP_START_DATE, task.getCreateTime());
        properties.put(ContentModel.PROP_CREATED, task.getCreateTime());
        if (task.getDueDate() != null) {
            properties.put(WorkflowModel.PROP_DUE_DATE, task.getDueDate());
        }
        properties.put(WorkflowModel.PROP_PRIORITY, task.getPriority());
        if (task.getDescription() != null) {
            properties.put(WorkflowModel.PROP_DESCRIPTION, task.getDescription());
        }
    }

    private WorkflowTask newTask(TaskInfo task, WorkflowTaskState state, Map<QName, Serializable> properties) {
        String formKey = formKey(task);
        String name = formKey != null ? formKey : task.getTaskDefinitionKey();
        String description = (String) properties.get(WorkflowModel.PROP_DESCRIPTION);
        if (description == null) {
            description = (String) properties.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION);
        }
        return new WorkflowTask(ENGINE_PREFIX + task.getId(), taskDefinition(name), name, task.getName(), description, state,
                toPath(task.getExecutionId(), task.getProcessInstanceId()), properties);
    }

    private WorkflowTaskDefinition taskDefinition(String name) {
        return new WorkflowTaskDefinition(name, taskType(name));
    }

    private QName typeName(String formKey) {
        return converter().mapNameToQName(formKey.replace(':', '_'));
    }

    private String formKey(TaskInfo task) {
        FlowElement element = bpmnModel(task.getProcessDefinitionId()).getFlowElement(task.getTaskDefinitionKey());
        return element instanceof UserTask ? ((UserTask) element).getFormKey() : null;
    }

    private String startFormKey(String processDefinitionId) {
        for (FlowElement element : bpmnModel(processDefinitionId).getMainProcess().getFlowElements()) {
            if (element instanceof StartEvent) {
                return ((StartEvent) element).getFormKey();
            }
        }
        return null;
    }

    private BpmnModel bpmnModel(String processDefinitionId) {
        return repositoryService.getBpmnModel(processDefinitionId);
    }

    private WorkflowPath toPath(String executionId, String processInstanceId) {
        boolean active = runtimeService.createExecutionQuery().executionId(executionId).singleResult() != null;
        HistoricProcessInstance instance = historicProcess(processInstanceId);
        return new WorkflowPath(ENGINE_PREFIX + executionId, instance == null ? null : toInstance(instance), active);
    }

    private HistoricProcessInstance historicProcess(String processInstanceId) {
        return historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
    }

    private WorkflowInstance toInstance(HistoricProcessInstance instance) {
        Map<QName, Serializable> properties = toProperties(processVariables(instance));
        return new WorkflowInstance(ENGINE_PREFIX + instance.getId(),
                toDefinition(repositoryService.getProcessDefinition(instance.getProcessDefinitionId())),
                (String) properties.get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION),
                (NodeRef) properties.get(QName.createQName("", INITIATOR)),
                (NodeRef) properties.get(WorkflowModel.ASSOC_PACKAGE), null, instance.getEndTime() == null,
                instance.getStartTime(), instance.getEndTime());
    }

    private Map<String, Object> processVariables(HistoricProcessInstance instance) {
        if (instance.getEndTime() == null) {
            return runtimeService.getVariables(instance.getId());
        }
        Map<String, Object> variables = new HashMap<String, Object>();
        for (HistoricVariableInstance variable : historyService.createHistoricVariableInstanceQuery()
                .processInstanceId(instance.getId()).excludeTaskVariables().list()) {
            variables.put(variable.getVariableName(), variable.getValue());
        }
        return variables;
    }

    private WorkflowDefinition toDefinition(ProcessDefinition definition) {
        String formKey = startFormKey(definition.getId());
        return new WorkflowDefinition(ENGINE_PREFIX + definition.getId(), ENGINE_PREFIX + definition.getKey(),
                String.valueOf(definition.getVersion()), definition.getName(), definition.getDescription(),
                formKey == null ? null : taskDefinition(formKey));
    }

    private Map<QName, Serializable> toProperties(Map<String, Object> variables) {
        WorkflowQNameConverter converter = converter();
        Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            Object value = toProperty(entry.getValue());
            if (value == null || value instanceof Serializable) {
                properties.put(converter.mapNameToQName(entry.getKey()), (Serializable) value);
            }
        }
        return properties;
    }

    /** A script node becomes its NodeRef, a list of them a list of NodeRefs; other values stay. */
    private Object toProperty(Object value) {
        if (value instanceof ActivitiScriptNode) {
            return ((ActivitiScriptNode) value).getNodeRef();
        }
        if (value instanceof ActivitiScriptNodeList) {
            return new ArrayList<NodeRef>(((ActivitiScriptNodeList) value).getNodeReferences());
        }
        return value;
    }

    /**
     * A NodeRef becomes a script node, a collection of NodeRefs a script node list. An association
     * the dictionary knows decides between one node and a list; an empty collection becomes an empty
     * list for an association or when the variable held nodes before.
     */
    private Object toVariable(QName name, Object value, Object current) {
        AssociationDefinition association = services().getDictionaryService().getAssociation(name);
        if (value instanceof NodeRef) {
            ActivitiScriptNode node = new ActivitiScriptNode((NodeRef) value, services());
            if (association != null && association.isTargetMany()) {
                ActivitiScriptNodeList list = new ActivitiScriptNodeList();
                list.add(node);
                return list;
            }
            return node;
        }
        if (value instanceof Collection && isNodeCollection((Collection<?>) value)) {
            Collection<?> values = (Collection<?>) value;
            boolean nodes = association != null || !values.isEmpty() || current instanceof ActivitiScriptNode
                    || current instanceof ActivitiScriptNodeList;
            if (!nodes) {
                return value;
            }
            ActivitiScriptNodeList list = new ActivitiScriptNodeList();
            for (Object item : values) {
                list.add(item instanceof ActivitiScriptNode ? (ActivitiScriptNode) item
                        : new ActivitiScriptNode((NodeRef) item, services()));
            }
            if (association != null && !association.isTargetMany()) {
                return list.isEmpty() ? null : list.get(0);
            }
            return list;
        }
        return value;
    }

    private boolean isNodeCollection(Collection<?> values) {
        for (Object item : values) {
            if (!(item instanceof NodeRef) && !(item instanceof ActivitiScriptNode)) {
                return false;
            }
        }
        return true;
    }

    private NodeRef personNode(String userName) {
        return services().getPersonService().personExists(userName) ? services().getPersonService().getPerson(userName) : null;
    }

    private static String localId(String id) {
        return id.startsWith(ENGINE_PREFIX) ? id.substring(ENGINE_PREFIX.length()) : id;
    }
}
