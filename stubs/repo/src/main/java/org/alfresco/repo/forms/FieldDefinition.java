// Stand-in for the repository host: the definition of one form field.
package org.alfresco.repo.forms;

public abstract class FieldDefinition {

    protected final String name;
    protected String label;
    protected String description;
    protected String dataKeyName;
    protected String defaultValue;
    protected boolean protectedField;

    protected FieldDefinition(String name) {
        this.name = name;
    }

    /** The field name, e.g. "cm:name". */
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The name of the field's value in the form data, e.g. "prop_cm_name". */
    public String getDataKeyName() {
        return dataKeyName;
    }

    public void setDataKeyName(String dataKeyName) {
        this.dataKeyName = dataKeyName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isProtectedField() {
        return protectedField;
    }

    public void setProtectedField(boolean protectedField) {
        this.protectedField = protectedField;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
