// Stand-in for the repository host: a peer or child association of the data dictionary.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface AssociationDefinition {

    QName getName();

    boolean isChild();

    String getTitle(DictionaryService dictionaryService);

    ClassDefinition getSourceClass();

    ClassDefinition getTargetClass();

    boolean isTargetMandatory();

    boolean isTargetMany();
}
