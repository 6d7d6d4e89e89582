// Stand-in for the repository host: the definition of one action parameter.
package org.alfresco.repo.action;

import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.namespace.QName;

public class ParameterDefinitionImpl implements ParameterDefinition {

    private final String name;
    private final QName type;
    private final boolean mandatory;
    private final String displayLabel;
    private final boolean multiValued;
    private final String parameterConstraintName;

    public ParameterDefinitionImpl(String name, QName type, boolean mandatory, String displayLabel) {
        this(name, type, mandatory, displayLabel, false, null);
    }

    public ParameterDefinitionImpl(String name, QName type, boolean mandatory, String displayLabel, boolean multiValued) {
        this(name, type, mandatory, displayLabel, multiValued, null);
    }

    public ParameterDefinitionImpl(String name, QName type, boolean mandatory, String displayLabel, boolean multiValued,
            String parameterConstraintName) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.displayLabel = displayLabel;
        this.multiValued = multiValued;
        this.parameterConstraintName = parameterConstraintName;
    }

    public String getName() {
        return name;
    }

    public QName getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public String getParameterConstraintName() {
        return parameterConstraintName;
    }

    @Override
    public String toString() {
        return "ParameterDefinition[" + name + ", " + type + (mandatory ? ", mandatory" : "") + (multiValued ? ", multiple" : "") + "]";
    }
}
