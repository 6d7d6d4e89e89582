// Stand-in for the repository host: a property of the data dictionary.
package org.alfresco.service.cmr.dictionary;

import java.util.List;

import org.alfresco.service.namespace.QName;

public interface PropertyDefinition {

    QName getName();

    ClassDefinition getContainerClass();

    DataTypeDefinition getDataType();

    String getTitle(DictionaryService dictionaryService);

    String getDescription(DictionaryService dictionaryService);

    String getDefaultValue();

    boolean isMultiValued();

    boolean isMandatory();

    List<ConstraintDefinition> getConstraints();
}
