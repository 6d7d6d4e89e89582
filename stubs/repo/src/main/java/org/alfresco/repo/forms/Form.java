// Stand-in for the repository host: a generated form: its item, field definitions and values.
package org.alfresco.repo.forms;

import java.util.ArrayList;
import java.util.List;

public class Form {

    private final Item item;
    private final List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();
    private FormData data;

    public Form(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    /** The field definitions; the list may be changed in place. */
    public List<FieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public List<String> getFieldDefinitionNames() {
        List<String> names = new ArrayList<String>();
        for (FieldDefinition definition : fieldDefinitions) {
            names.add(definition.getName());
        }
        return names;
    }

    public void addFieldDefinition(FieldDefinition definition) {
        fieldDefinitions.add(definition);
    }

    /** Adds the field's definition and, when present, its value. */
    public void addField(Field field) {
        addFieldDefinition(field.getFieldDefinition());
        if (field.getValue() != null) {
            addData(field.getFieldDefinition().getDataKeyName(), field.getValue());
        }
    }

    public FormData getFormData() {
        return data;
    }

    public void setFormData(FormData data) {
        this.data = data;
    }

    public boolean dataExists(String dataKey) {
        return data != null && data.hasFieldData(dataKey);
    }

    /** Adds a value, creating the form data when there is none yet. */
    public void addData(String dataKey, Object value) {
        if (data == null) {
            data = new FormData();
        }
        data.addFieldData(dataKey, value);
    }

    @Override
    public String toString() {
        return "Form[" + item + "] fields=" + getFieldDefinitionNames() + " data=" + data;
    }
}
