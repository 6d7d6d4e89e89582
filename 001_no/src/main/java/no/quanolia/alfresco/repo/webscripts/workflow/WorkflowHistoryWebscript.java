/*
 * Reports the workflow history of a datalist item. It reads a multi-valued property holding
 * workflow ids, loads each workflow that still exists with its tasks, and returns them as a JSON
 * string under workflows. Request parameters choose the property, the node, an optional task state
 * filter and an optional outcome property. Each task gets an outcome value and a translated label,
 * and owner names are resolved to first and last name. Share tasks have their labels replaced by
 * the initiator and the first share recipient. Tasks are ordered newest first within each
 * workflow, and workflows newest first by start date.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.activiti.engine.impl.util.json.JSONObject;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Returns details of current and ended workflows based on workflow ids stored in a property
 * 
 */
public class WorkflowHistoryWebscript extends DeclarativeWebScript {
    private final static Logger LOG = Logger.getLogger(WorkflowHistoryWebscript.class);
    // List of workflowtasks that needs special handling of outcomes
    private final static List<String> SPECIAL_TASK_TRANSLATION_LIST = Collections.unmodifiableList(Arrays.asList(new String[] {"lysewf:approveMilestoneTask", "lysewf:approveInvoiceTask", "lysewf:ncrApprovalTask"}));
    /**
     * Injected by Spring through the named bean qualifiers.
     */
    private @Autowired @Qualifier("WorkflowService") WorkflowService workflowService;
    private @Autowired @Qualifier("NodeService") NodeService nodeService;
    private @Autowired @Qualifier("NamespaceService") NamespaceService namespaceService;
    private @Autowired @Qualifier("PersonService") PersonService personService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entering");
        }
        Map<String, Object> result = new HashMap<String, Object>(1);
        JSONArray jsonWorkflows = new JSONArray();

        // Object details
        String propertyName = req.getParameter("property");
        // The parameter is a prefixed name such as prefix:localName, resolved through the
        // namespace service; its value on the node is expected to be a list of workflow id
        // strings.
        QName property = QName.createQName(propertyName, namespaceService);
        NodeRef datalistItemNodeRef = new NodeRef(req.getParameter("nodeRef"));
        Object value = nodeService.getProperty(datalistItemNodeRef, property);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("NodeRef: %s, value: %s", datalistItemNodeRef, value));
        }

        // Task state
        WorkflowTaskState taskState = null;
        // state must be an exact WorkflowTaskState constant name such as COMPLETED, and any other
        // non-blank text makes valueOf throw IllegalArgumentException. Left null, the task query
        // is not filtered by state.
        if (!StringUtils.isBlank(req.getParameter("state"))) {
            taskState = WorkflowTaskState.valueOf(req.getParameter("state"));
        }
        // Outcome property name
        QName outcomeProperty = WorkflowModel.PROP_OUTCOME;
        // Defaults to the standard outcome property; naming any other property skips the
        // outcome-property-name lookup and the label translation below.
        if (!StringUtils.isBlank(req.getParameter("outcomeProperty"))) {
            outcomeProperty = QName.createQName(req.getParameter("outcomeProperty"), namespaceService);
        }

        // Any other value, including null or a single string, leaves the workflows array empty, so
        // the result is an empty JSON array.
        if (value != null && (value instanceof List<?>)) {
            List<String> historicalWorkflowIds = (List<String>) value;
            for (String workflowId : historicalWorkflowIds) {

                // Null entries in the stored id list and ids of workflows that no longer exist
                // are skipped.
                if (workflowId != null) {
                    WorkflowInstance workflowInstance = workflowService.getWorkflowById(workflowId);
                    if (workflowInstance == null) {
                        continue;
                    }
                    JSONObject jsonWorkflow = new JSONObject();
                    jsonWorkflows.add(jsonWorkflow);
                    jsonWorkflow.put("workflowId", workflowInstance.getId());
                    jsonWorkflow.put("initiator", getPerson(workflowInstance.getInitiator()));
                    jsonWorkflow.put("startDate", ISO8601DateFormat.format(workflowInstance.getStartDate()));
                    // The start date is formatted unconditionally, while the end date is put as
                    // null when the workflow has none.
                    jsonWorkflow.put("endDate", workflowInstance.getEndDate() != null ? ISO8601DateFormat.format(workflowInstance.getEndDate()) : null);

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Workflow: " + workflowInstance);
                    }

                    WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
                    taskQuery.setProcessId(workflowId);
                    taskQuery.setTaskState(taskState);
                    // Process id and the optional state are the only filters; a null active flag
                    // adds no active or inactive restriction.
                    taskQuery.setActive(null);
                    List<WorkflowTask> workflowTasks = workflowService.queryTasks(taskQuery, true);
                    JSONArray jsonTasks = new JSONArray();
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Tasks: " + workflowTasks);
                    }

                    // Kept across all tasks of this workflow: the first share task met fixes the
                    // initiator and recipient names, and every later share task reuses them.
                    String taskInitiator = "";
                    String taskReciever = "";
                    for (WorkflowTask workflowTask : workflowTasks) {
                        JSONObject jsonTask = new JSONObject();
                        // Lookup label for outcome if it exists and we are dealing with a determined outcome
                        String outcomeLabel = null;
                        // Taken from the requested outcome property. For the default outcome
                        // property, it is replaced by the property named in the task's
                        // outcome-property-name entry when the task holds that property.
                        String outcomeValue = (String) workflowTask.getProperties().get(outcomeProperty);
                        // If the task is for the determined outcome
                        if (WorkflowModel.PROP_OUTCOME.isMatch(outcomeProperty)) {
                            QName outcomePropertyName = (QName) workflowTask.getProperties().get(WorkflowModel.PROP_OUTCOME_PROPERTY_NAME);
                            // Check if property name exists and the outcome property is present on the task
                            if(outcomePropertyName != null && workflowTask.getProperties().containsKey(outcomePropertyName)) {
                                outcomeValue = (String) workflowTask.getProperties().get(outcomePropertyName);
                            }
                            if (outcomeValue != null) {
                                // For a civil measured quantity item whose status is COMPLETED,
                                // every task that has an outcome reports completed, whatever
                                // outcome was stored.
                                if (nodeService.getType(datalistItemNodeRef).isMatch(LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY)
                                        && LyseModel.CivilMQStatus.COMPLETED.getValue().equals(nodeService.getProperty(datalistItemNodeRef, LyseModel.PROP_CIVIL_MQ_STATUS))) {
                                    outcomeValue = "completed";
                                }
                                // First, check if we are doing outcome translation for this list
                                if (outcomeValue.compareToIgnoreCase("approved") == 0 && SPECIAL_TASK_TRANSLATION_LIST.contains(workflowTask.getName())) {
                                    // Construct the translation key based on the taskname. for "lysewf:foo" -> "lysewf_foo"
                                    outcomeLabel = I18NUtil.getMessage(workflowTask.getName().replace(":", "_") + ".outcome." + outcomeValue);
                                }
                                // Then, check for normal translation
                                if (outcomeLabel == null) {
                                    // Example: a stored outcome Approved on
                                    // lysewf:approveInvoiceTask passes the case-insensitive check
                                    // and looks up lysewf_approveInvoiceTask.outcome.Approved
                                    // first. A stored outcome rejected looks up only
                                    // workflowtask.outcome.rejected. If no label results, the raw
                                    // outcome value is sent as the label.
                                    outcomeLabel = I18NUtil.getMessage("workflowtask.outcome." + outcomeValue);
                                }
                            }
                        }
                        String owner = (String) workflowTask.getProperties().get(ContentModel.PROP_OWNER);
                        // ownerLabel is the owner's display name from getPerson, or the user name
                        // itself when no name is found; both stay null when the task has no owner.
                        String ownerLabel = owner;
                        if (owner != null) {
                            ownerLabel = getPerson(owner);
                        }
                        jsonTask.put("taskName", workflowTask.getName());
                        jsonTask.put("completionDate", workflowTask.getProperties().get(WorkflowModel.PROP_COMPLETION_DATE));
                        jsonTask.put("startDate", workflowTask.getProperties().get(WorkflowModel.PROP_START_DATE));
                        jsonTask.put("owner", owner);
                        jsonTask.put("ownerLabel", ownerLabel);
                        jsonTask.put("outcomeValue", outcomeValue);
                        jsonTask.put("outcomeLabel", outcomeLabel != null ? outcomeLabel : outcomeValue);
                        // For these share tasks, the owner label shows the workflow initiator and
                        // the outcome label shows the recipient instead of an outcome. Example:
                        // share tasks A then B in query order, before sorting, with owners X and
                        // Y, both get the initiator's name and X's name, because B reuses the pair
                        // set by A.
                        List<String> shareTasks = Arrays.asList(new String[] {"lysewf:shareInformOriginator", "lysewf:shareForCommenting", "lysewf:shareForInformation"});
                        if (shareTasks.contains(workflowTask.getName())) {
                            if (StringUtils.isEmpty(taskInitiator) && StringUtils.isEmpty(taskReciever)) {
                                taskInitiator = getPerson(workflowInstance.getInitiator());
                                taskReciever = ownerLabel;
                                // switch data in node
                                jsonTask.put("ownerLabel", taskInitiator);
                                jsonTask.put("outcomeLabel", taskReciever);
                            } else {
                                // fill names from previous iteration
                                jsonTask.put("ownerLabel", taskInitiator);
                                jsonTask.put("outcomeLabel", taskReciever);
                            }
                        }

                        jsonTasks.add(jsonTask);
                    }

                    // Sort jsonTasks on completion/started date reverse
                    Collections.sort(jsonTasks, new ReverseComparator(new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject jsonTask1, JSONObject jsonTask2) {
                            Date completionDate1 = (Date) (jsonTask1.has("completionDate") ? jsonTask1.get("completionDate") : jsonTask1.has("startDate") ? jsonTask1.get("startDate")
                                    : null);
                            Date completionDate2 = (Date) (jsonTask2.has("completionDate") ? jsonTask2.get("completionDate") : jsonTask2.has("startDate") ? jsonTask2.get("startDate")
                                    : null);
                            return ComparatorUtils.nullHighComparator(null).compare(completionDate1, completionDate2);
                        }
                    }));

                    jsonWorkflow.put("tasks", jsonTasks);
                }
            }
        }
        // Sort workflows newest first
        Collections.sort(jsonWorkflows, new ReverseComparator(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject workflow1, JSONObject workflow2) {
                Date date1 = ISO8601DateFormat.parse((String) workflow1.get("startDate"));
                Date date2 = ISO8601DateFormat.parse((String) workflow2.get("startDate"));
                return ComparatorUtils.nullHighComparator(null).compare(date1, date2);
            }
        }));
        // Serialised to a string here, so the model carries ready-made JSON text rather than an
        // object structure.
        result.put("workflows", jsonWorkflows.toJSONString());
        return result;
    }

    /**
     * Returns the person's first and last name, trimmed, when the user name is not blank and a
     * person with a non-blank name exists. Otherwise it returns the user name unchanged, including
     * null or blank input.
     */
    private String getPerson(String username) {
        String person = username;
        if (StringUtils.isNotBlank(username)) {
            NodeRef personNodeRef = personService.getPersonOrNull(username);
            person = getPerson(personNodeRef);
        }
        return StringUtils.isNotBlank(person) ? person : username;
    }

    /**
     * Joins first and last name with a space and trims the result; returns null for a null person
     * reference.
     */
    private String getPerson(NodeRef personNodeRef) {
        String person = null;
        if (personNodeRef != null) {
            String firstName = (String) nodeService.getProperty(personNodeRef, ContentModel.PROP_FIRSTNAME);
            String lastName = (String) nodeService.getProperty(personNodeRef, ContentModel.PROP_LASTNAME);
            person = (firstName + " " + lastName).trim();
        }
        return person;
    }

}
