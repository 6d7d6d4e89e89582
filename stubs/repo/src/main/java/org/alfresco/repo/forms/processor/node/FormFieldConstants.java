// Stand-in for the repository host: the naming of form field data.
package org.alfresco.repo.forms.processor.node;

public interface FormFieldConstants {

    String PROP_DATA_PREFIX = "prop_";
    String ASSOC_DATA_PREFIX = "assoc_";
    String ASSOC_DATA_ADDED_SUFFIX = "_added";
    String ASSOC_DATA_REMOVED_SUFFIX = "_removed";
    String DESTINATION = "alf_destination";
    String TRANSIENT_FIELD_PREFIX = "prop_";
}
