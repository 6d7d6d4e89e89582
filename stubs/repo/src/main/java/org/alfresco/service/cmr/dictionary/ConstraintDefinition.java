// Stand-in for the repository host: a named constraint of the data dictionary.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public interface ConstraintDefinition {

    QName getName();

    Constraint getConstraint();
}
