// Stand-in for the repository host: a field with its definition and value.
package org.alfresco.repo.forms;

public interface Field {

    FieldDefinition getFieldDefinition();

    String getFieldName();

    Object getValue();
}
