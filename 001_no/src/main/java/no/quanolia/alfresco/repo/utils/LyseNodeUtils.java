package no.quanolia.alfresco.repo.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A class for utility functions on nodes
 * 
 */
@Component(value = "lyse.nodeUtils")
public class LyseNodeUtils {

    @Autowired
    @Qualifier("nodeService")
    private NodeService nodeService;

    @Autowired
    @Qualifier("dictionaryService")
    private DictionaryService dictionaryService;

    private static final Logger LOG = Logger.getLogger(LyseNodeUtils.class);

    /**
     * Will return the target NodeRefs of the associations of the given type
     * 
     * @param source
     *            The source NodeRef to get associations from
     * @param associationType
     *            The type of association
     * @return A Collection of targets of the given assoc type from a given source
     */
    public Collection<NodeRef> getTargetNodes(NodeRef source, QName associationType) {
        List<AssociationRef> targetAssocRefs = nodeService.getTargetAssocs(source, associationType);
        // A set is used so a target reached by several associations appears only once. Iteration
        // order is not kept.
        Set<NodeRef> result = new HashSet<NodeRef>(targetAssocRefs.size());
        for (AssociationRef associationRef : targetAssocRefs) {
            result.add(associationRef.getTargetRef());
        }
        return result;
    }

    /**
     * Will return a unique name of a child of the given NodeRef
     * 
     * @param parentRef
     *            The parent that should contain the child
     * @param prefix
     *            The prefix of the child
     * @return A unique name for a child
     */
    public String getUniqueChildName(NodeRef parentRef, String prefix) {

        // The name has the form "prefix-<millis>_<n>.0" because Math.floor returns a double, for
        // example "doc-1700000000000_42.0". Only 1000 suffixes exist per millisecond timestamp.
        String name = prefix + "-" + System.currentTimeMillis();
        String finalName = name + "_" + Math.floor(Math.random() * 1000);
        // The loop retries random suffixes until no child of that name exists under cm:contains.
        // It never ends if all 1000 suffixes are taken.
        while (nodeService.getChildByName(parentRef, ContentModel.ASSOC_CONTAINS, finalName) != null) {
            finalName = name + "_" + Math.floor(Math.random() * 1000);
        }

        return finalName;
    }

    public String getStringValue(NodeRef nodeRef) {
        QName type = nodeService.getType(nodeRef);
        // Person is tested before cm:cmobject, so the subtype checks run from most specific to
        // most general.
        if (dictionaryService.isSubClass(type, ContentModel.TYPE_PERSON)) {
            StringBuilder sb = new StringBuilder();
            String firstName = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_FIRSTNAME);
            String lastName = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_LASTNAME);
            if (firstName != null)
                sb.append(firstName);
            sb.append(" ");
            if (lastName != null)
                sb.append(lastName);
            // The trim removes the separating space when either name is missing. With both missing
            // the result is "".
            return sb.toString().trim();
        } else if (dictionaryService.isSubClass(type, ContentModel.TYPE_AUTHORITY_CONTAINER)) {
            return (String) nodeService.getProperty(nodeRef, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
        } else if (dictionaryService.isSubClass(type, ContentModel.TYPE_CMOBJECT)) {
            return (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        } else {
        	// Unknown type
            LOG.warn("Unhandled type, could not get string value: " + type);
            return null;
        }
    }

    /**
     * Will return the label for a property definition backed by <code>LOVConstraints</code>
     * 
     * @param qName
     *            The qName of the property
     * @param constraintValue
     *            The value of the constraint
     * @return A label from the property definition
     */
    public String getConstraintLabelFromPropertyDefinition(QName qName, String constraintValue) {
        PropertyDefinition propDef = dictionaryService.getProperty(qName);
        if (propDef == null) { return null; }
        if (constraintValue == null) { return null; }
        for (ConstraintDefinition constraintDef : propDef.getConstraints()) {
            Constraint constraint = constraintDef.getConstraint();
            if (constraint != null && ListOfValuesConstraint.class.isAssignableFrom(constraint.getClass())) {
                ListOfValuesConstraint lovConstraint = (ListOfValuesConstraint) constraint;
                List<String> allowedValues = lovConstraint.getAllowedValues();

                for (String value : allowedValues) {
                    if (constraintValue.equals(value)) {
                        return lovConstraint.getDisplayLabel(value, dictionaryService);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The result is comma separated with no spaces. A missing property value is appended as the
     * text "null".
     */
    public String getAuthoritiesString(NodeRef nodeRef, QName assoc, QName authorityProperty) {
        StringBuilder authorityNames = new StringBuilder();
        List<AssociationRef> associationRefs = nodeService.getTargetAssocs(nodeRef, assoc);
        for (AssociationRef associationRef : associationRefs) {
            NodeRef authorityNodeRef = associationRef.getTargetRef();
            String authorityName = (String) nodeService.getProperty(authorityNodeRef, authorityProperty);
            if (authorityNames.length() > 0)
                authorityNames.append(",");
            authorityNames.append(authorityName);
        }
        return authorityNames.toString();
    }

    public String removeDummyNoderefFromString(String values, String remove) {
        // The removals run in this order so "x,remove", "remove,y" and a lone "remove" all leave
        // no stray comma. "remove" is used as a regex, so special characters in it are not taken
        // literally.
        String newValues = values.replaceAll(remove + ",", "");
        newValues = newValues.replaceAll("," + remove, "");
        newValues = newValues.replaceAll(remove, "");
        return newValues;
    }

    /**
     * Finds the type of datalist status stored in this nodes datadictionary type
     * @param ref a node whose type extends lyse datadictionary
     */
    public QName getStatusTypeFromNodeRef(NodeRef ref){
    	return getStatusTypeFromType(nodeService.getType(ref));
    }
    
    /**
     * @see LyseNodeUtils#getStatusTypeFromNodeRef(NodeRef)
     */
    public QName getStatusTypeFromType(QName type){
    	// The type's default value for the status property name holds the status QName as a
    	// string. The type must define that default, or createQName receives null.
    	return QName.createQName((String) dictionaryService.getType(type).getDefaultValues().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME));
    	
    }
}
