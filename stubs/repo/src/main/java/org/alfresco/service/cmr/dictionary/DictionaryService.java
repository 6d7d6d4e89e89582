// Stand-in for the repository host: the data dictionary (types, aspects, properties, constraints).
package org.alfresco.service.cmr.dictionary;

import java.util.Collection;
import java.util.Map;

import org.alfresco.service.namespace.QName;

public interface DictionaryService {

    ClassDefinition getClass(QName name);

    TypeDefinition getType(QName name);

    AspectDefinition getAspect(QName name);

    PropertyDefinition getProperty(QName propertyName);

    Map<QName, PropertyDefinition> getPropertyDefs(QName className);

    AssociationDefinition getAssociation(QName associationName);

    ConstraintDefinition getConstraint(QName constraintName);

    DataTypeDefinition getDataType(QName name);

    boolean isSubClass(QName className, QName ofClassName);

    Collection<QName> getSubTypes(QName superType, boolean follow);

    Collection<QName> getAllTypes();

    Collection<QName> getAllAspects();

    String getMessage(String messageKey);
}
