// Stand-in for the repository host: base of the form processors for repository items (nodes, types, tasks).
package org.alfresco.repo.forms.processor.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.forms.AssociationFieldDefinition;
import org.alfresco.repo.forms.Field;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormData.FieldData;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.repo.forms.processor.FieldProcessor;
import org.alfresco.repo.forms.processor.FieldProcessorRegistry;
import org.alfresco.repo.forms.processor.FilteredFormProcessor;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;

/**
 * Field names are prefixed names ("cm:name"); their data is named {@code prop_cm_name} for
 * properties and {@code assoc_pfx_name} for associations, whose persisted data comes as
 * {@code assoc_pfx_name_added} and {@code _removed} with comma-separated node references.
 */
public abstract class ContentModelFormProcessor<ItemType, PersistType> extends FilteredFormProcessor<ItemType, PersistType>
        implements FormFieldConstants {

    protected NodeService nodeService;
    protected ContentService contentService;
    protected DictionaryService dictionaryService;
    protected NamespaceService namespaceService;
    protected FieldProcessorRegistry fieldProcessorRegistry;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setFieldProcessorRegistry(FieldProcessorRegistry fieldProcessorRegistry) {
        this.fieldProcessorRegistry = fieldProcessorRegistry;
    }

    /** The property definitions of the class, its default aspects and the extra aspects. */
    protected Map<QName, PropertyDefinition> propertyDefinitions(ClassDefinition type, Collection<? extends ClassDefinition> aspects) {
        Map<QName, PropertyDefinition> definitions = new LinkedHashMap<QName, PropertyDefinition>();
        for (ClassDefinition definition : classes(type, aspects)) {
            definitions.putAll(definition.getProperties());
        }
        return definitions;
    }

    /** The association definitions of the class, its default aspects and the extra aspects. */
    protected Map<QName, AssociationDefinition> associationDefinitions(ClassDefinition type, Collection<? extends ClassDefinition> aspects) {
        Map<QName, AssociationDefinition> definitions = new LinkedHashMap<QName, AssociationDefinition>();
        for (ClassDefinition definition : classes(type, aspects)) {
            definitions.putAll(definition.getAssociations());
        }
        return definitions;
    }

    private List<ClassDefinition> classes(ClassDefinition type, Collection<? extends ClassDefinition> aspects) {
        List<ClassDefinition> classes = new ArrayList<ClassDefinition>();
        classes.add(type);
        for (AspectDefinition aspect : type.getDefaultAspects(true)) {
            classes.add(aspect);
        }
        if (aspects != null) {
            classes.addAll(aspects);
        }
        return classes;
    }

    /**
     * Adds a field (and its value, when there is one) for each property and association; when
     * fields are named, only those and the forced fields. A named field that is neither is made by
     * the field processor registered under its name, if any.
     */
    protected void generateFields(Form form, Map<QName, PropertyDefinition> properties, Map<QName, AssociationDefinition> associations,
            Map<QName, Serializable> propertyValues, Map<QName, List<NodeRef>> associationValues, List<String> fields,
            List<String> forcedFields) {
        List<String> wanted = new ArrayList<String>(fields);
        for (String forced : forcedFields) {
            if (!wanted.contains(forced)) {
                wanted.add(forced);
            }
        }
        List<String> done = new ArrayList<String>();
        for (Map.Entry<QName, PropertyDefinition> entry : properties.entrySet()) {
            String name = entry.getKey().toPrefixString(namespaceService);
            if (wanted.isEmpty() || wanted.contains(name)) {
                addPropertyField(form, name, entry.getValue(), propertyValues.get(entry.getKey()));
                done.add(name);
            }
        }
        for (Map.Entry<QName, AssociationDefinition> entry : associations.entrySet()) {
            String name = entry.getKey().toPrefixString(namespaceService);
            if (wanted.isEmpty() || wanted.contains(name)) {
                addAssociationField(form, name, entry.getValue(), associationValues.get(entry.getKey()));
                done.add(name);
            }
        }
        for (String name : wanted) {
            if (!done.contains(name) && fieldProcessorRegistry != null) {
                FieldProcessor processor = fieldProcessorRegistry.get(name);
                if (processor != null) {
                    Field field = processor.generateField(name);
                    form.addField(field);
                }
            }
        }
    }

    private void addPropertyField(Form form, String name, PropertyDefinition definition, Serializable value) {
        // Alfresco's property field definitions also carry the property's description and
        // protected flag; this stub sets neither.
        PropertyFieldDefinition field = new PropertyFieldDefinition(name, definition.getDataType().getName().getLocalName());
        String title = definition.getTitle(dictionaryService);
        field.setLabel(title != null ? title : name);
        field.setMandatory(definition.isMandatory());
        field.setRepeating(definition.isMultiValued());
        field.setDefaultValue(definition.getDefaultValue());
        String dataKey = PROP_DATA_PREFIX + name.replace(':', '_');
        field.setDataKeyName(dataKey);
        List<PropertyFieldDefinition.FieldConstraint> constraints = new ArrayList<PropertyFieldDefinition.FieldConstraint>();
        for (ConstraintDefinition constraintDefinition : definition.getConstraints()) {
            Constraint constraint = constraintDefinition.getConstraint();
            if (constraint instanceof ListOfValuesConstraint) {
                Map<String, Object> parameters = new HashMap<String, Object>();
                // Only the allowed values are passed on here, while Alfresco's processor hands the
                // form all of the list constraint's parameters, such as case sensitivity and
                // sorting.
                parameters.put("allowedValues", new ArrayList<String>(((ListOfValuesConstraint) constraint).getAllowedValues()));
                constraints.add(new PropertyFieldDefinition.FieldConstraint("LIST", parameters));
            }
        }
        if (!constraints.isEmpty()) {
            field.setConstraints(constraints);
        }
        form.addFieldDefinition(field);
        if (value != null) {
            form.addData(dataKey, formValue(value));
        }
    }

    private void addAssociationField(Form form, String name, AssociationDefinition definition, List<NodeRef> targets) {
        AssociationFieldDefinition field = new AssociationFieldDefinition(name,
                definition.getTargetClass().getName().toPrefixString(namespaceService), AssociationFieldDefinition.Direction.TARGET);
        String title = definition.getTitle(dictionaryService);
        field.setLabel(title != null ? title : name);
        field.setEndpointMandatory(definition.isTargetMandatory());
        field.setEndpointMany(definition.isTargetMany());
        String dataKey = ASSOC_DATA_PREFIX + name.replace(':', '_');
        field.setDataKeyName(dataKey);
        form.addFieldDefinition(field);
        if (targets != null && !targets.isEmpty()) {
            List<String> values = new ArrayList<String>();
            for (NodeRef target : targets) {
                values.add(target.toString());
            }
            form.addData(dataKey, values);
        }
    }

    private Object formValue(Serializable value) {
        if (value instanceof NodeRef) {
            return value.toString();
        }
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<Object>();
            for (Object element : (Collection<?>) value) {
                values.add(element instanceof NodeRef ? element.toString() : element);
            }
            return values;
        }
        return value;
    }

    /** The target node references of each association of the node. */
    protected Map<QName, List<NodeRef>> associationValues(NodeRef nodeRef, Collection<QName> associations) {
        Map<QName, List<NodeRef>> values = new HashMap<QName, List<NodeRef>>();
        for (QName association : associations) {
            List<NodeRef> targets = new ArrayList<NodeRef>();
            for (AssociationRef assoc : nodeService.getTargetAssocs(nodeRef, association)) {
                targets.add(assoc.getTargetRef());
            }
            values.put(association, targets);
        }
        return values;
    }

    /** The {@code prop_} values of the data as typed property values; unknown prefixes are skipped. */
    protected Map<QName, Serializable> extractProperties(FormData data) {
        Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
        for (FieldData field : data) {
            String name = field.getName();
            if (!name.startsWith(PROP_DATA_PREFIX)) {
                continue;
            }
            QName qname = fieldQName(name.substring(PROP_DATA_PREFIX.length()));
            if (qname != null) {
                properties.put(qname, propertyValue(qname, field.getValue()));
            }
        }
        return properties;
    }

    /** The {@code assoc_..._added} targets by association name. */
    protected Map<QName, List<NodeRef>> extractAssociations(FormData data, String suffix) {
        Map<QName, List<NodeRef>> associations = new HashMap<QName, List<NodeRef>>();
        for (FieldData field : data) {
            String name = field.getName();
            if (!name.startsWith(ASSOC_DATA_PREFIX) || !name.endsWith(suffix)) {
                continue;
            }
            QName qname = fieldQName(name.substring(ASSOC_DATA_PREFIX.length(), name.length() - suffix.length()));
            if (qname != null) {
                associations.put(qname, nodeRefs(field.getValue()));
            }
        }
        return associations;
    }

    /** Writes the data's properties and association changes to the node. */
    protected void persistNode(NodeRef nodeRef, FormData data) {
        Map<QName, Serializable> properties = extractProperties(data);
        if (!properties.isEmpty()) {
            nodeService.addProperties(nodeRef, properties);
        }
        persistAssociations(nodeRef, data);
    }

    protected void persistAssociations(NodeRef nodeRef, FormData data) {
        for (Map.Entry<QName, List<NodeRef>> entry : extractAssociations(data, ASSOC_DATA_REMOVED_SUFFIX).entrySet()) {
            for (NodeRef target : entry.getValue()) {
                // Child associations are handled like peer ones in this stub, through
                // removeAssociation, createAssociation and getTargetAssocs, whereas Alfresco's
                // processor uses child-association calls for them.
                nodeService.removeAssociation(nodeRef, target, entry.getKey());
            }
        }
        for (Map.Entry<QName, List<NodeRef>> entry : extractAssociations(data, ASSOC_DATA_ADDED_SUFFIX).entrySet()) {
            List<NodeRef> existing = new ArrayList<NodeRef>();
            for (AssociationRef assoc : nodeService.getTargetAssocs(nodeRef, entry.getKey())) {
                existing.add(assoc.getTargetRef());
            }
            for (NodeRef target : entry.getValue()) {
                if (!existing.contains(target)) {
                    nodeService.createAssociation(nodeRef, target, entry.getKey());
                }
            }
        }
    }

    /** "lysedl_itemId" gives lysedl:itemId; null when there is no prefix or it is unknown. */
    protected QName fieldQName(String fieldName) {
        int separator = fieldName.indexOf('_');
        if (separator <= 0) {
            return null;
        }
        try {
            return QName.createQName(fieldName.substring(0, separator) + ":" + fieldName.substring(separator + 1), namespaceService);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Converts submitted text to the property's data type; empty text of a non-text type is null. */
    protected Serializable propertyValue(QName property, Object value) {
        if (!(value instanceof String)) {
            return (Serializable) value;
        }
        String text = (String) value;
        PropertyDefinition definition = dictionaryService.getProperty(property);
        if (definition == null) {
            return text;
        }
        String type = definition.getDataType().getName().getLocalName();
        if (definition.isMultiValued() && !"text".equals(type) && !"mltext".equals(type)) {
            ArrayList<Serializable> values = new ArrayList<Serializable>();
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(typedValue(type, part.trim()));
                }
            }
            return values;
        }
        if (text.isEmpty() && !"text".equals(type) && !"mltext".equals(type)) {
            return null;
        }
        return typedValue(type, text);
    }

    private static Serializable typedValue(String type, String text) {
        switch (type) {
            case "date":
            case "datetime":
                return ISO8601DateFormat.parse(text);
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            case "float":
                return Float.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "noderef":
                return new NodeRef(text);
            default:
                return text;
        }
    }

    protected static List<NodeRef> nodeRefs(Object value) {
        List<NodeRef> refs = new ArrayList<NodeRef>();
        if (value == null) {
            return refs;
        }
        List<String> parts = new ArrayList<String>();
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                parts.addAll(Arrays.asList(String.valueOf(element).split(",")));
            }
        } else {
            parts.addAll(Arrays.asList(value.toString().split(",")));
        }
        for (String part : parts) {
            String ref = part.trim();
            if (NodeRef.isNodeRef(ref)) {
                refs.add(new NodeRef(ref));
            }
        }
        return refs;
    }
}
