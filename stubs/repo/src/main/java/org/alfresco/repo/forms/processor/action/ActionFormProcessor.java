// Stand-in for the repository host: the form processor for running an action (item kind "action").
package org.alfresco.repo.forms.processor.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.constraint.BaseParameterConstraint;
import org.alfresco.repo.action.executer.ActionExecuter;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.repo.forms.processor.FilteredFormProcessor;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.util.ISO8601DateFormat;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The item id is the action name: the bean name of its executer. Fields are the executer's
 * parameters ({@code prop_<parameter>}); persisting runs the action on the node named by
 * {@code alf_destination}.
 */
public class ActionFormProcessor extends FilteredFormProcessor<Object, ActionFormResult> implements ApplicationContextAware {

    public static final String DESTINATION = "alf_destination";

    private ActionService actionService;
    private ApplicationContext applicationContext;

    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    protected Object getTypedItem(Item item) {
        if (!applicationContext.containsBean(item.getId()) || !applicationContext.isTypeMatch(item.getId(), ActionExecuter.class)) {
            throw new FormException("Action not found: " + item.getId());
        }
        item.setType(item.getId());
        return applicationContext.getBean(item.getId(), ActionExecuter.class);
    }

    @Override
    protected void internalGenerate(Object item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
        for (ParameterDefinition parameter : ((ActionExecuter) item).getParameterDefinitions()) {
            if (!(parameter instanceof ParameterDefinitionImpl)) {
                continue;
            }
            ParameterDefinitionImpl definition = (ParameterDefinitionImpl) parameter;
            if (!fields.isEmpty() && !fields.contains(definition.getName()) && !forcedFields.contains(definition.getName())) {
                continue;
            }
            PropertyFieldDefinition field = new PropertyFieldDefinition(definition.getName(), definition.getType().getLocalName());
            field.setLabel(definition.getDisplayLabel());
            field.setMandatory(definition.isMandatory());
            field.setRepeating(definition.isMultiValued());
            field.setDataKeyName("prop_" + definition.getName());
            String constraintName = definition.getParameterConstraintName();
            if (constraintName != null && applicationContext.containsBean(constraintName)) {
                BaseParameterConstraint constraint = applicationContext.getBean(constraintName, BaseParameterConstraint.class);
                List<String> allowedValues = new ArrayList<String>();
                for (Map.Entry<String, String> value : constraint.getAllowableValues().entrySet()) {
                    allowedValues.add(value.getKey() + "|" + value.getValue());
                }
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("allowedValues", allowedValues);
                List<PropertyFieldDefinition.FieldConstraint> constraints = new ArrayList<PropertyFieldDefinition.FieldConstraint>();
                constraints.add(new PropertyFieldDefinition.FieldConstraint("LIST", parameters));
                field.setConstraints(constraints);
            }
            form.addFieldDefinition(field);
        }
    }

    @Override
    protected ActionFormResult internalPersist(Object item, FormData data) {
        ActionExecuter executer = (ActionExecuter) item;
        Map<String, Serializable> parameters = new HashMap<String, Serializable>();
        for (ParameterDefinition parameter : executer.getParameterDefinitions()) {
            if (!(parameter instanceof ParameterDefinitionImpl)) {
                continue;
            }
            ParameterDefinitionImpl definition = (ParameterDefinitionImpl) parameter;
            FormData.FieldData field = data.getFieldData("prop_" + definition.getName());
            if (field != null && field.getValue() != null) {
                parameters.put(definition.getName(), parameterValue(definition, field.getValue()));
            }
        }
        FormData.FieldData destination = data.getFieldData(DESTINATION);
        NodeRef target = destination != null && destination.getValue() != null && NodeRef.isNodeRef(destination.getValue().toString())
                ? new NodeRef(destination.getValue().toString()) : null;
        Action action = actionService.createAction(executer.getName(), parameters);
        // The action always runs synchronously in this stub; Alfresco's action form processor can
        // also queue it asynchronously, depending on a submitted field.
        actionService.executeAction(action, target);
        // The result is always null here, while Alfresco's processor returns the value the action
        // left in its result parameter.
        return new ActionFormResult(action, null);
    }

    private static Serializable parameterValue(ParameterDefinitionImpl definition, Object value) {
        if (!(value instanceof String)) {
            return (Serializable) value;
        }
        String text = (String) value;
        String type = definition.getType().getLocalName();
        if (definition.isMultiValued()) {
            ArrayList<Serializable> values = new ArrayList<Serializable>();
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(single(type, part.trim()));
                }
            }
            return values;
        }
        return text.isEmpty() && !"text".equals(type) ? null : single(type, text);
    }

    private static Serializable single(String type, String text) {
        switch (type) {
            case "noderef":
                return new NodeRef(text);
            case "date":
            case "datetime":
                return ISO8601DateFormat.parse(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            default:
                return text;
        }
    }
}
