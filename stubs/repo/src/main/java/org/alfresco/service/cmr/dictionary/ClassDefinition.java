// Stand-in for the repository host: a type or aspect of the data dictionary.
package org.alfresco.service.cmr.dictionary;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.namespace.QName;

public interface ClassDefinition {

    QName getName();

    QName getParentName();

    boolean isAspect();

    String getTitle(DictionaryService dictionaryService);

    String getDescription(DictionaryService dictionaryService);

    /** Properties of the class and its ancestors, with overrides applied. */
    Map<QName, PropertyDefinition> getProperties();

    Map<QName, Serializable> getDefaultValues();

    /** Associations of the class and its ancestors. */
    Map<QName, AssociationDefinition> getAssociations();

    /** Mandatory aspects, including those of the ancestors. */
    List<AspectDefinition> getDefaultAspects();

    List<AspectDefinition> getDefaultAspects(boolean inherited);
}
