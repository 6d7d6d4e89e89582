// Stand-in for the repository host: a type or aspect read from a model file.
package stubs.repo.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.namespace.QName;

public abstract class ClassDef implements ClassDefinition {

    private final DictionaryServiceImpl dictionary;
    private final String modelKey;
    private final QName name;
    private QName parentName;
    private String title;
    private String description;
    final Map<QName, PropertyDef> ownProperties = new LinkedHashMap<QName, PropertyDef>();
    final Map<QName, AssocDef> ownAssociations = new LinkedHashMap<QName, AssocDef>();
    final Map<QName, PropertyOverride> overrides = new LinkedHashMap<QName, PropertyOverride>();
    final List<QName> mandatoryAspectNames = new ArrayList<QName>();

    ClassDef(DictionaryServiceImpl dictionary, String modelKey, QName name) {
        this.dictionary = dictionary;
        this.modelKey = modelKey;
        this.name = name;
    }

    /**
     * A default or mandatory flag a sub-class sets for an inherited property; a default may also be set for a
     * property of a mandatory aspect.
     */
    static class PropertyOverride {
        String defaultValue;
        Boolean mandatory;
    }

    void setParentName(QName parentName) {
        this.parentName = parentName;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setDescription(String description) {
        this.description = description;
    }

    DictionaryServiceImpl getDictionary() {
        return dictionary;
    }

    String getModelKey() {
        return modelKey;
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public QName getParentName() {
        return parentName;
    }

    ClassDef getParent() {
        return parentName == null ? null : dictionary.getClassDef(parentName);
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
        return modelKey + "." + (isAspect() ? "aspect" : "type") + "."
                + name.toPrefixString(dictionary.getNamespaces()).replace(':', '_') + "." + suffix;
    }

    @Override
    public Map<QName, PropertyDefinition> getProperties() {
        Map<QName, PropertyDefinition> properties = new LinkedHashMap<QName, PropertyDefinition>();
        ClassDef parent = getParent();
        if (parent != null) {
            properties.putAll(parent.getProperties());
        }
        for (Map.Entry<QName, PropertyOverride> entry : overrides.entrySet()) {
            PropertyDefinition inherited = properties.get(entry.getKey());
            if (inherited instanceof PropertyDef) {
                properties.put(entry.getKey(), ((PropertyDef) inherited).override(this, entry.getValue()));
            }
        }
        properties.putAll(ownProperties);
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public Map<QName, Serializable> getDefaultValues() {
        Map<QName, Serializable> defaults = new LinkedHashMap<QName, Serializable>();
        for (PropertyDefinition property : getProperties().values()) {
            // The default as the model writes it; the node service converts it when it stores it.
            String value = property.getDefaultValue();
            if (value != null) {
                defaults.put(property.getName(), value);
            }
        }
        // A default the class sets for a property of its mandatory aspects wins over the aspect's own.
        for (Map.Entry<QName, PropertyOverride> entry : overrides.entrySet()) {
            if (!defaults.containsKey(entry.getKey()) && entry.getValue().defaultValue != null) {
                defaults.put(entry.getKey(), entry.getValue().defaultValue);
            }
        }
        return defaults;
    }

    @Override
    public Map<QName, AssociationDefinition> getAssociations() {
        Map<QName, AssociationDefinition> associations = new LinkedHashMap<QName, AssociationDefinition>();
        ClassDef parent = getParent();
        if (parent != null) {
            associations.putAll(parent.getAssociations());
        }
        associations.putAll(ownAssociations);
        return Collections.unmodifiableMap(associations);
    }

    @Override
    public List<AspectDefinition> getDefaultAspects() {
        return getDefaultAspects(true);
    }

    @Override
    public List<AspectDefinition> getDefaultAspects(boolean inherited) {
        Set<QName> names = new LinkedHashSet<QName>();
        if (inherited) {
            for (ClassDef c = getParent(); c != null; c = c.getParent()) {
                names.addAll(c.mandatoryAspectNames);
            }
        }
        names.addAll(mandatoryAspectNames);
        List<AspectDefinition> aspects = new ArrayList<AspectDefinition>();
        for (QName aspectName : names) {
            AspectDefinition aspect = dictionary.getAspect(aspectName);
            if (aspect != null) {
                aspects.add(aspect);
            }
        }
        return aspects;
    }

    @Override
    public String toString() {
        return (isAspect() ? "Aspect" : "Type") + "[" + name + "]";
    }

    /** A type read from a model file. */
    static class TypeDef extends ClassDef implements org.alfresco.service.cmr.dictionary.TypeDefinition {

        TypeDef(DictionaryServiceImpl dictionary, String modelKey, QName name) {
            super(dictionary, modelKey, name);
        }

        @Override
        public boolean isAspect() {
            return false;
        }
    }

    /** An aspect read from a model file. */
    static class AspectDef extends ClassDef implements AspectDefinition {

        AspectDef(DictionaryServiceImpl dictionary, String modelKey, QName name) {
            super(dictionary, modelKey, name);
        }

        @Override
        public boolean isAspect() {
            return true;
        }
    }
}
