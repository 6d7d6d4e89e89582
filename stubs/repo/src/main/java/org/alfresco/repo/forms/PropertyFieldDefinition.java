// Stand-in for the repository host: a form field for a property value.
package org.alfresco.repo.forms;

import java.util.List;
import java.util.Map;

public class PropertyFieldDefinition extends FieldDefinition {

    private final String dataType;
    private boolean mandatory;
    private boolean repeating;
    private List<FieldConstraint> constraints;

    public PropertyFieldDefinition(String name, String dataType) {
        super(name);
        this.dataType = dataType;
    }

    /** The data type's local name, e.g. "text", "date". */
    public String getDataType() {
        return dataType;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public List<FieldConstraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<FieldConstraint> constraints) {
        this.constraints = constraints;
    }

    /** A constraint on the value, e.g. type "LIST" with the parameter "allowedValues". */
    public static class FieldConstraint {

        private final String type;
        private final Map<String, Object> parameters;

        public FieldConstraint(String type, Map<String, Object> parameters) {
            this.type = type;
            this.parameters = parameters;
        }

        public String getType() {
            return type;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }
    }
}
