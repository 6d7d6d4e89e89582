// Stand-in for the repository host: the form processor for existing nodes (item kind "node").
package org.alfresco.repo.forms.processor.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/** The item id is a node reference, written "workspace://SpacesStore/id" or "workspace/SpacesStore/id". */
public class NodeFormProcessor extends ContentModelFormProcessor<NodeRef, NodeRef> {

    @Override
    protected NodeRef getTypedItem(Item item) {
        String id = item.getId();
        if (!id.contains("://")) {
            String[] parts = id.split("/", 3);
            if (parts.length == 3) {
                id = parts[0] + "://" + parts[1] + "/" + parts[2];
            }
        }
        if (!NodeRef.isNodeRef(id)) {
            throw new FormException("Not a node reference: " + item.getId());
        }
        NodeRef nodeRef = new NodeRef(id);
        if (!nodeService.exists(nodeRef)) {
            throw new FormException("Node does not exist: " + nodeRef);
        }
        item.setType(nodeService.getType(nodeRef).toPrefixString(namespaceService));
        return nodeRef;
    }

    @Override
    protected void internalGenerate(NodeRef item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
        TypeDefinition type = dictionaryService.getType(nodeService.getType(item));
        List<AspectDefinition> aspects = new ArrayList<AspectDefinition>();
        for (QName aspect : nodeService.getAspects(item)) {
            AspectDefinition definition = dictionaryService.getAspect(aspect);
            if (definition != null) {
                aspects.add(definition);
            }
        }
        Map<QName, PropertyDefinition> properties = propertyDefinitions(type, aspects);
        Map<QName, AssociationDefinition> associations = associationDefinitions(type, aspects);
        Map<QName, Serializable> values = nodeService.getProperties(item);
        generateFields(form, properties, associations, values, associationValues(item, associations.keySet()), fields, forcedFields);
    }

    @Override
    protected NodeRef internalPersist(NodeRef item, FormData data) {
        persistNode(item, data);
        return item;
    }
}
