// Stand-in for the repository host: a property read from a model file.
package stubs.repo.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.namespace.QName;

public class PropertyDef implements PropertyDefinition {

    private final QName name;
    private final ClassDef container;
    QName dataTypeName = DataTypeDefinition.TEXT;
    String title;
    String description;
    String defaultValue;
    boolean mandatory;
    boolean multiValued;
    final List<QName> constraintNames = new ArrayList<QName>();

    PropertyDef(ClassDef container, QName name) {
        this.container = container;
        this.name = name;
    }

    PropertyDef override(ClassDef newContainer, ClassDef.PropertyOverride override) {
        PropertyDef copy = new PropertyDef(newContainer, name);
        copy.dataTypeName = dataTypeName;
        copy.title = title;
        copy.description = description;
        copy.defaultValue = override.defaultValue != null ? override.defaultValue : defaultValue;
        copy.mandatory = override.mandatory != null ? override.mandatory : mandatory;
        copy.multiValued = multiValued;
        copy.constraintNames.addAll(constraintNames);
        return copy;
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public ClassDefinition getContainerClass() {
        return container;
    }

    @Override
    public DataTypeDefinition getDataType() {
        // An undefined data type gives null here, while the repository rejects such a model when
        // it loads.
        return container.getDictionary().getDataType(dataTypeName);
    }

    @Override
    public String getTitle(DictionaryService dictionaryService) {
        String label = dictionaryService.getMessage(messageKey("title"));
        return label != null ? label : title;
    }

    @Override
    public String getDescription(DictionaryService dictionaryService) {
        String label = dictionaryService.getMessage(messageKey("description"));
        return label != null ? label : description;
    }

    private String messageKey(String suffix) {
        return container.getModelKey() + ".property."
                + name.toPrefixString(container.getDictionary().getNamespaces()).replace(':', '_') + "." + suffix;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isMultiValued() {
        return multiValued;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public List<ConstraintDefinition> getConstraints() {
        List<ConstraintDefinition> constraints = new ArrayList<ConstraintDefinition>();
        for (QName constraintName : constraintNames) {
            // A reference to an undefined constraint is dropped silently here, while the
            // repository fails the model load.
            ConstraintDefinition constraint = container.getDictionary().getConstraint(constraintName);
            if (constraint != null) {
                constraints.add(constraint);
            }
        }
        return Collections.unmodifiableList(constraints);
    }

    @Override
    public String toString() {
        return "Property[" + name + ", " + dataTypeName + (multiValued ? ", multiple" : "") + "]";
    }
}
