// Stand-in for the repository host: JSON conversion of form definitions, form data and submitted values.
package stubs.repo.forms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.AssociationFieldDefinition;
import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONArray;
import org.json.JSONObject;

final class FormJson {

    private FormJson() {
    }

    /** {item:{kind,id,type}, definition:{fields:[...]}, formData:{name: value}} */
    static JSONObject form(Form form, NamespaceService namespaceService) {
        JSONObject item = new JSONObject();
        item.put("kind", form.getItem().getKind());
        item.put("id", form.getItem().getId());
        item.put("type", form.getItem().getType() == null ? JSONObject.NULL : form.getItem().getType());
        JSONArray fields = new JSONArray();
        for (FieldDefinition definition : form.getFieldDefinitions()) {
            fields.put(field(definition));
        }
        JSONObject formData = new JSONObject();
        if (form.getFormData() != null) {
            for (FormData.FieldData data : form.getFormData()) {
                formData.put(data.getName(), value(data.getValue(), namespaceService));
            }
        }
        JSONObject data = new JSONObject();
        data.put("item", item);
        data.put("definition", new JSONObject().put("fields", fields));
        data.put("formData", formData);
        return new JSONObject().put("data", data);
    }

    private static JSONObject field(FieldDefinition definition) {
        JSONObject field = new JSONObject();
        field.put("name", definition.getDataKeyName() != null ? definition.getDataKeyName() : definition.getName());
        field.put("fieldName", definition.getName());
        field.put("label", definition.getLabel() == null ? definition.getName() : definition.getLabel());
        if (definition.getDescription() != null) {
            field.put("description", definition.getDescription());
        }
        if (definition.getDefaultValue() != null) {
            field.put("defaultValue", definition.getDefaultValue());
        }
        field.put("protectedField", definition.isProtectedField());
        if (definition instanceof PropertyFieldDefinition) {
            PropertyFieldDefinition property = (PropertyFieldDefinition) definition;
            field.put("type", "property");
            field.put("dataType", property.getDataType());
            field.put("mandatory", property.isMandatory());
            field.put("repeating", property.isRepeating());
            JSONArray constraints = new JSONArray();
            if (property.getConstraints() != null) {
                for (PropertyFieldDefinition.FieldConstraint constraint : property.getConstraints()) {
                    JSONObject parameters = new JSONObject();
                    for (Map.Entry<String, Object> parameter : constraint.getParameters().entrySet()) {
                        parameters.put(parameter.getKey(), value(parameter.getValue(), null));
                    }
                    constraints.put(new JSONObject().put("type", constraint.getType()).put("parameters", parameters));
                }
            }
            field.put("constraints", constraints);
        } else if (definition instanceof AssociationFieldDefinition) {
            AssociationFieldDefinition association = (AssociationFieldDefinition) definition;
            field.put("type", "association");
            field.put("endpointType", association.getEndpointType());
            field.put("endpointDirection", association.getEndpointDirection().name());
            field.put("endpointMandatory", association.isEndpointMandatory());
            field.put("endpointMany", association.isEndpointMany());
        }
        return field;
    }

    /** Dates as ISO 8601 text, collections as arrays, node references and QNames as text. */
    static Object value(Object value, NamespaceService namespaceService) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date) {
            return ISO8601DateFormat.format((Date) value);
        }
        if (value instanceof QName && namespaceService != null) {
            return ((QName) value).toPrefixString(namespaceService);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                array.put(value(element, namespaceService));
            }
            return array;
        }
        return value.toString();
    }

    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        }
        return values;
    }

    /** Submitted form data: every value as text, an array as comma-separated text; null values are left out. */
    static FormData formData(JSONObject json) {
        FormData data = new FormData();
        for (String name : json.keySet()) {
            Object value = json.get(name);
            if (value == JSONObject.NULL) {
                continue;
            }
            if (value instanceof JSONArray) {
                data.addFieldData(name, String.join(",", strings((JSONArray) value)));
            } else {
                data.addFieldData(name, String.valueOf(value));
            }
        }
        return data;
    }
}
