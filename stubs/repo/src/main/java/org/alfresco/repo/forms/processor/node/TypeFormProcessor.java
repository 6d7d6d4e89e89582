// Stand-in for the repository host: the form processor that creates nodes of a type (item kind "type").
package org.alfresco.repo.forms.processor.node;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * The item id is the type's prefixed name (or full QName text). Persisting creates the node in the
 * folder named by {@code alf_destination} with the submitted properties, then adds its associations.
 */
public class TypeFormProcessor extends ContentModelFormProcessor<TypeDefinition, NodeRef> {

    private static final QName PROP_NAME = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "name");
    private static final QName ASSOC_CONTAINS = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "contains");

    @Override
    protected TypeDefinition getTypedItem(Item item) {
        String id = item.getId();
        QName typeName;
        try {
            typeName = id.startsWith("{") ? QName.createQName(id) : QName.createQName(id.contains(":") ? id : id.replaceFirst("_", ":"), namespaceService);
        } catch (RuntimeException e) {
            throw new FormException("Not a type name: " + id, e);
        }
        TypeDefinition type = dictionaryService.getType(typeName);
        if (type == null) {
            throw new FormException("Type not found: " + id);
        }
        item.setType(typeName.toPrefixString(namespaceService));
        return type;
    }

    @Override
    protected void internalGenerate(TypeDefinition item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context) {
        List<AspectDefinition> noAspects = Collections.emptyList();
        Map<QName, PropertyDefinition> properties = propertyDefinitions(item, noAspects);
        Map<QName, AssociationDefinition> associations = associationDefinitions(item, noAspects);
        generateFields(form, properties, associations, new HashMap<QName, Serializable>(),
                new HashMap<QName, List<NodeRef>>(), fields, forcedFields);
    }

    @Override
    protected NodeRef internalPersist(TypeDefinition item, FormData data) {
        FormData.FieldData destination = data.getFieldData(DESTINATION);
        if (destination == null || destination.getValue() == null || !NodeRef.isNodeRef(destination.getValue().toString())) {
            throw new FormException("A destination (" + DESTINATION + ") is needed to create a " + item.getName());
        }
        NodeRef parent = new NodeRef(destination.getValue().toString());
        Map<QName, Serializable> properties = extractProperties(data);
        String name = (String) properties.get(PROP_NAME);
        if (name == null || name.isEmpty()) {
            name = UUID.randomUUID().toString();
            properties.put(PROP_NAME, name);
        }
        NodeRef nodeRef = nodeService.createNode(parent, ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)), item.getName(),
                properties).getChildRef();
        // After creation only associations are written here, so content fields of the new node are
        // ignored; Alfresco's type processor runs its full node persist on the new node.
        persistAssociations(nodeRef, data);
        return nodeRef;
    }
}
