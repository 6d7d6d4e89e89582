// Stand-in for the repository host: makes a field that is not a property or association of the item.
package org.alfresco.repo.forms.processor;

import org.alfresco.repo.forms.Field;

public interface FieldProcessor {

    Field generateField(String fieldName);
}
