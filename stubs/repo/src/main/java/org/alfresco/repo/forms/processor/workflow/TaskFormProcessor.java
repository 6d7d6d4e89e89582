// Stand-in for the repository host: the form processor for workflow tasks (item kind "task").
package org.alfresco.repo.forms.processor.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.repo.forms.processor.node.ContentModelFormProcessor;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;

/**
 * The item id is the task id. Persisting updates the task's properties and associations; when the
 * data holds {@code prop_transitions}, the task is then ended with that transition (an empty value
 * takes the default transition).
 */
public class TaskFormProcessor extends ContentModelFormProcessor<WorkflowTask, WorkflowTask> {

    public static final String TRANSITIONS = "prop_transitions";

    protected WorkflowService workflowService;

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    @Override
    protected WorkflowTask getTypedItem(Item item) {
        WorkflowTask task = workflowService.getTaskById(item.getId());
        if (task == null) {
            throw new FormException("Task not found: " + item.getId());
        }
        item.setType(getBaseType(task).getName().toPrefixString(namespaceService));
        return task;
    }

    /** The task's type definition. */
    protected TypeDefinition getBaseType(WorkflowTask task) {
        return task.getDefinition().getMetadata();
    }

    /**
     * The task's values by name, as the task holds them: properties and associations (a node
     * reference or a list of them) in one map; the form takes each by its field definition.
     */
    protected Map<QName, Serializable> getPropertyValues(WorkflowTask task) {
        return new HashMap<QName, Serializable>(task.getProperties());
    }

    /** The same values as {@link #getPropertyValues(WorkflowTask)}: a task keeps associations among its properties. */
    protected Map<QName, Serializable> getAssociationValues(WorkflowTask task) {
        return new HashMap<QName, Serializable>(task.getProperties());
    }

    @Override
    protected void internalGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context) {
        TypeDefinition type = getBaseType(item);
        Map<QName, PropertyDefinition> properties = propertyDefinitions(type, new ArrayList<AspectDefinition>());
        Map<QName, AssociationDefinition> associations = associationDefinitions(type, new ArrayList<AspectDefinition>());
        Map<QName, Serializable> propertyValues = getPropertyValues(item);
        Map<QName, List<NodeRef>> associationValues = new HashMap<QName, List<NodeRef>>();
        for (Map.Entry<QName, Serializable> entry : getAssociationValues(item).entrySet()) {
            associationValues.put(entry.getKey(), toNodeRefs(entry.getValue()));
        }
        generateFields(form, properties, associations, propertyValues, associationValues, fields, forcedFields);
    }

    private static List<NodeRef> toNodeRefs(Serializable value) {
        List<NodeRef> refs = new ArrayList<NodeRef>();
        if (value instanceof NodeRef) {
            refs.add((NodeRef) value);
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (element instanceof NodeRef) {
                    refs.add((NodeRef) element);
                }
            }
        }
        return refs;
    }

    @Override
    protected WorkflowTask internalPersist(WorkflowTask item, FormData data) {
        Map<QName, Serializable> properties = extractProperties(data);
        properties.remove(fieldQName(TRANSITIONS.substring(PROP_DATA_PREFIX.length())));
        Map<QName, List<NodeRef>> added = extractAssociations(data, ASSOC_DATA_ADDED_SUFFIX);
        Map<QName, List<NodeRef>> removed = extractAssociations(data, ASSOC_DATA_REMOVED_SUFFIX);
        WorkflowTask task = workflowService.updateTask(item.getId(), properties, added, removed);
        FormData.FieldData transition = data.getFieldData(TRANSITIONS);
        if (transition != null) {
            String transitionId = transition.getValue() == null ? "" : transition.getValue().toString();
            task = workflowService.endTask(item.getId(), transitionId.isEmpty() || "Next".equals(transitionId) ? null : transitionId);
        }
        return task;
    }
}
