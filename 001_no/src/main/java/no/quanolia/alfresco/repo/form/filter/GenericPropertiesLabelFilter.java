/*
 * Reshapes forms built for three list types once they have been generated. For each generic text,
 * number, date, member, group, conclusion and action slot, it either relabels the matching field
 * or removes it. afterGenerate finds the list container that holds the slot settings and passes it
 * to setGenericPropertyFields. For a type definition item the container comes from the context's
 * "destination"; for a node reference it is the node's primary parent. setGenericPropertyFields
 * reads every enable flag and label from that container once, then calls setFieldLabel or
 * removeField per slot, matching fields by prefixed QName string. Both services must be injected
 * through the setters before the first form is generated.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.forms.AssociationFieldDefinition;
import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This filter labels the enabled generic fields of generic list items with the
 * labels configured on the parent list, and removes the disabled ones from the form
 *
 * @param <ItemType>
 *            The type of item who's form is being generated
 * @param <PersistType>
 *            The type of object that the persister should produce
 */
public class GenericPropertiesLabelFilter<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType> {

    /**
     * Used for the missing-destination warning and for logging every item handled by
     * afterGenerate.
     */
    private static final Logger logger = Logger.getLogger(GenericPropertiesLabelFilter.class);
    // Repository services
    private NodeService nodeService;
    /**
     * Converts model QNames into the prefixed strings the form uses as field names, so
     * setFieldLabel and removeField can match fields.
     */
    private NamespaceService namespaceService;

    /**
     * Left empty: labels and removals need the generated field definitions, which exist only in
     * afterGenerate.
     */
    public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
                               Map<String, Object> context) {
    }

    /**
     * Only the three list types checked below are altered; any other item leaves the form
     * unchanged and only reaches the final log line.
     */
    public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
                              Map<String, Object> context) {

        // formId stays null when the context is null or empty; it is only handed on to
        // setGenericPropertyFields.
        String formId = null;
        if (context != null && !context.isEmpty()) {
            formId = (String) context.get("formId");
        }
        // A type definition item has no node yet, so the settings container must come from the
        // caller's context rather than from a parent lookup.
        if (item instanceof TypeDefinition) {
            TypeDefinition type = (TypeDefinition) item;
            // Matches the item's type QName against the three list type constants; any other type
            // skips all changes.
            if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(type.getName()) ||
                    LyseDatalistModel.TYPE_RUI_LIST.equals(type.getName()) ||
                    LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(type.getName())) {

                // parentRef stays null when the context is null or empty or the destination is
                // empty. The form is then left untouched, but only the empty-destination case logs
                // a warning.
                NodeRef parentRef = null;
                if (context != null && !context.isEmpty()) {
                    String destinationString = (String) context.get("destination");
                    if (StringUtils.isNotEmpty(destinationString)) {
                        // The destination must be a full node reference string; a value NodeRef
                        // cannot parse makes the constructor throw, which ends afterGenerate
                        // before the log line.
                        parentRef = new NodeRef((String) context.get("destination"));
                    } else {
                        logger.warn("Can't find destination... aborting form modification.");
                    }
                }
                // Reached with a non-null parentRef only after a destination string was found and
                // parsed.
                if (parentRef != null) {
                    setGenericPropertyFields(parentRef, form, formId);
                }
            }
        } else if (item instanceof NodeRef) {
        	NodeRef nodeRef = (NodeRef) item;
            // The node's type is fetched from the repository up to three times, once per
            // comparison, until one matches.
            if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(nodeService.getType(nodeRef)) ||
                    LyseDatalistModel.TYPE_RUI_LIST.equals(nodeService.getType(nodeRef)) ||
                    LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(nodeService.getType(nodeRef))) {

            	// For an existing node, the settings are read from its primary parent rather than
            	// from the node itself.
            	NodeRef parentRef = nodeService.getPrimaryParent(nodeRef).getParentRef();
                setGenericPropertyFields(parentRef, form, formId);
            }
		}
        // Runs for every item, matching or not, at info level.
        logger.info(item);
    }

    /**
     * Applies the container's settings to the form. Each slot is checked independently, so one
     * disabled slot does not affect the others, and slots absent from the form are simply not
     * found.
     */
    private void setGenericPropertyFields(NodeRef parentRef, Form form, String formId) {
        Map<QName, Serializable> properties = nodeService.getProperties(parentRef);
        // A flag the container never set comes back as null, and BooleanUtils.isTrue(null) is
        // false, so that slot is removed. A flag stored as a non-Boolean value would throw
        // ClassCastException on this cast.
        Boolean firstEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_1_ENABLED);
        Boolean secondEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_2_ENABLED);
        Boolean thirdEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_3_ENABLED);
        Boolean fourthEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_4_ENABLED);
        Boolean fifthEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_5_ENABLED);
        Boolean sixthEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_6_ENABLED);
        Boolean seventhEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_7_ENABLED);
        Boolean eightEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_8_ENABLED);
        Boolean ninthEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_9_ENABLED);
        Boolean tenthEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_10_ENABLED);

        Boolean firstNumericEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY_1_ENABLED);
        Boolean secondNumericEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY_2_ENABLED);
        Boolean thirdNumericEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY_3_ENABLED);

        Boolean firstDateEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_DATE_PROPERTY_1_ENABLED);

        Boolean firstMemberEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_1_ENABLED);
        Boolean secondMemberEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_2_ENABLED);
        Boolean thirdMemberEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_3_ENABLED);

        Boolean firstGroupEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_GROUP_ASSOC_1_ENABLED);
        Boolean secondGroupEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_GROUP_ASSOC_2_ENABLED);

        Boolean genericConclusionEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY_ENABLED);
        Boolean genericActionEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_ACTION_PROPERTY_ENABLED);

        // Labels are applied through this list, while removeField fetches
        // form.getFieldDefinitions() again for each removal.
        List<FieldDefinition> fieldDefinitions = form.getFieldDefinitions();
        // Example: flag true with label "Cost centre" relabels text field 1 as "Cost centre". Flag
        // false or missing removes the field and any submitted data for it.
        if (BooleanUtils.isTrue(firstEnabled)) {
            // The label may be null when never set; it is passed to setLabel as is, without a
            // blank check.
            String label1 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL1);
            setFieldLabel(label1, LyseModel.PROP_GENERIC_TEXT_PROPERTY1, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY1, form);
        }

        if (BooleanUtils.isTrue(secondEnabled)) {
            String label2 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL2);
            setFieldLabel(label2, LyseModel.PROP_GENERIC_TEXT_PROPERTY2, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY2, form);
        }

        if (BooleanUtils.isTrue(thirdEnabled)) {
            String label3 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL3);
            setFieldLabel(label3, LyseModel.PROP_GENERIC_TEXT_PROPERTY3, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY3, form);
        }

        if (BooleanUtils.isTrue(fourthEnabled)) {
            String label4 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4);
            setFieldLabel(label4, LyseModel.PROP_GENERIC_TEXT_PROPERTY4, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY4, form);
        }

        if (BooleanUtils.isTrue(fifthEnabled)) {
            String label5 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5);
            setFieldLabel(label5, LyseModel.PROP_GENERIC_TEXT_PROPERTY5, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY5, form);
        }

        if (BooleanUtils.isTrue(sixthEnabled)) {
            String label6 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL6);
            setFieldLabel(label6, LyseModel.PROP_GENERIC_TEXT_PROPERTY6, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY6, form);
        }

        if (BooleanUtils.isTrue(seventhEnabled)) {
            String label7 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL7);
            setFieldLabel(label7, LyseModel.PROP_GENERIC_TEXT_PROPERTY7, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY7, form);
        }

        if (BooleanUtils.isTrue(eightEnabled)) {
            String label8 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL8);
            setFieldLabel(label8, LyseModel.PROP_GENERIC_TEXT_PROPERTY8, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY8, form);
        }

        if (BooleanUtils.isTrue(ninthEnabled)) {
            String label9 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL9);
            setFieldLabel(label9, LyseModel.PROP_GENERIC_TEXT_PROPERTY9, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY9, form);
        }

        if (BooleanUtils.isTrue(tenthEnabled)) {
            String label10 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL10);
            setFieldLabel(label10, LyseModel.PROP_GENERIC_TEXT_PROPERTY10, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY10, form);
        }

        ///////////NUM
        if (BooleanUtils.isTrue(firstNumericEnabled)) {
            String label1 = (String) properties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY_LABEL1);
            setFieldLabel(label1, LyseModel.PROP_GENERIC_NUMBER_PROPERTY1, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_NUMBER_PROPERTY1, form);
        }

        if (BooleanUtils.isTrue(secondNumericEnabled)) {
            String label1 = (String) properties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY_LABEL2);
            setFieldLabel(label1, LyseModel.PROP_GENERIC_NUMBER_PROPERTY2, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_NUMBER_PROPERTY2, form);
        }

        if (BooleanUtils.isTrue(thirdNumericEnabled)) {
            String label1 = (String) properties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY_LABEL3);
            setFieldLabel(label1, LyseModel.PROP_GENERIC_NUMBER_PROPERTY3, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_NUMBER_PROPERTY3, form);
        }

        //DATE
        if (BooleanUtils.isTrue(firstDateEnabled)) {
            // The single date slot is handled like the text and number slots.
            String label1 = (String) properties.get(LyseModel.PROP_GENERIC_DATE_PROPERTY_LABEL1);
            setFieldLabel(label1, LyseModel.PROP_GENERIC_DATE_PROPERTY1, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_DATE_PROPERTY1, form);
        }

        //MEMBER
        if (BooleanUtils.isTrue(firstMemberEnabled)) {
            String member1label = (String) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_LABEL_1);
            setFieldLabel(member1label, LyseModel.PROP_GENERIC_MEMBER1_AS_TEXT, fieldDefinitions);
            setFieldLabel(member1label, LyseModel.ASSOC_GENERIC_MEMBER1, fieldDefinitions);

        } else {
            // The association and the text property are removed in separate passes, so either may
            // be absent without affecting the other.
            removeField(LyseModel.ASSOC_GENERIC_MEMBER1, form);
            removeField(LyseModel.PROP_GENERIC_MEMBER1_AS_TEXT, form);
        }

        if (BooleanUtils.isTrue(secondMemberEnabled)) {
            String member2label = (String) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_LABEL_2);
            setFieldLabel(member2label, LyseModel.PROP_GENERIC_MEMBER2_AS_TEXT, fieldDefinitions);
            setFieldLabel(member2label, LyseModel.ASSOC_GENERIC_MEMBER2, fieldDefinitions);

        } else {
            removeField(LyseModel.ASSOC_GENERIC_MEMBER2, form);
            removeField(LyseModel.PROP_GENERIC_MEMBER2_AS_TEXT, form);
        }
        
        if (BooleanUtils.isTrue(thirdMemberEnabled)) {
            String member3label = (String) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_LABEL_3);
            setFieldLabel(member3label, LyseModel.PROP_GENERIC_MEMBER3_AS_TEXT, fieldDefinitions);
            setFieldLabel(member3label, LyseModel.ASSOC_GENERIC_MEMBER3, fieldDefinitions);

        } else {
            removeField(LyseModel.ASSOC_GENERIC_MEMBER3, form);
            removeField(LyseModel.PROP_GENERIC_MEMBER3_AS_TEXT, form);
        }

        //GROUP
        if (BooleanUtils.isTrue(firstGroupEnabled)) {
            String group1label = (String) properties.get(LyseModel.PROP_GENERIC_GROUP_ASSOC_LABEL_1);
            setFieldLabel(group1label, LyseModel.PROP_GENERIC_GROUP1_AS_TEXT, fieldDefinitions);
            setFieldLabel(group1label, LyseModel.ASSOC_GENERIC_GROUP1, fieldDefinitions);

        } else {
            removeField(LyseModel.ASSOC_GENERIC_GROUP1, form);
            removeField(LyseModel.PROP_GENERIC_GROUP1_AS_TEXT, form);
        }

        if (BooleanUtils.isTrue(secondGroupEnabled)) {
            String group2label = (String) properties.get(LyseModel.PROP_GENERIC_GROUP_ASSOC_LABEL_2);
            setFieldLabel(group2label, LyseModel.PROP_GENERIC_GROUP2_AS_TEXT, fieldDefinitions);
            setFieldLabel(group2label, LyseModel.ASSOC_GENERIC_GROUP2, fieldDefinitions);

        } else {
            removeField(LyseModel.ASSOC_GENERIC_GROUP2, form);
            removeField(LyseModel.PROP_GENERIC_GROUP2_AS_TEXT, form);
        }

        // The conclusion label is applied even when null or blank, unlike the action label below.
        if (BooleanUtils.isTrue(genericConclusionEnabled)) {
            String genericConclusionLabel = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY_LABEL);
            setFieldLabel(genericConclusionLabel, LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, fieldDefinitions);
        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, form);
        }

        if (BooleanUtils.isTrue(genericActionEnabled)) {
            String genericActionLabel = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_ACTION_PROPERTY_LABEL);
            // A blank action label is skipped, so the field keeps the label it was generated with
            // while staying on the form.
            if (StringUtils.isNotBlank(genericActionLabel)) {
                setFieldLabel(genericActionLabel, LyseModel.PROP_GENERIC_TEXT_ACTION_PROPERTY, fieldDefinitions);
            }
        } else {
            removeField(LyseModel.PROP_GENERIC_ACTION_PROPERTY, form);
        }

        if (BooleanUtils.isTrue(tenthEnabled)) {
            String label10 = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL10);
            setFieldLabel(label10, LyseModel.PROP_GENERIC_TEXT_PROPERTY10, fieldDefinitions);

        } else {
            removeField(LyseModel.PROP_GENERIC_TEXT_PROPERTY10, form);
        }
    }

    /**
     * Scans every field definition and removes each one whose name equals the prefixed QName,
     * using the iterator so the list can shrink safely mid-loop. Matching data is then dropped
     * under the form-data key built below.
     */
    private void removeField(QName propGenericTextProperty1, Form form) {
        for (Iterator<FieldDefinition> iterator = form.getFieldDefinitions().iterator(); iterator.hasNext(); ) {
            FieldDefinition fieldDefinition = iterator.next();
            // toPrefixString needs a prefix registered for the QName's namespace; the comparison
            // is exact and case-sensitive.
            if (propGenericTextProperty1.toPrefixString(namespaceService).equals(fieldDefinition.getName())) {
                iterator.remove();
                // Builds the form-data key from the field name. Example: a property field
                // "x:text1" becomes "x_text1", then "prop_x_text1"; an association would become
                // "assoc_x_text1". Any other definition type keeps the bare underscored name.
                String fieldName = fieldDefinition.getName().replace(":", "_");
                if (fieldDefinition instanceof PropertyFieldDefinition) {
                    fieldName = "prop_" + fieldName;
                } else if (fieldDefinition instanceof AssociationFieldDefinition) {
                    fieldName = "assoc_" + fieldName;
                }

                // Drop any submitted data for the removed field as well
                if (form.dataExists(fieldName)) {
                    form.getFormData().removeFieldData(fieldName);
                }
            }
        }
    }

    /**
     * Sets the label on every definition whose name equals the prefixed QName; with no match the
     * list is left unchanged. The outer and inner blocks only add scope and have no effect.
     */
    private void setFieldLabel(String label, QName property, List<FieldDefinition> fieldDefinitions) {
        {
            Iterator<FieldDefinition> it = fieldDefinitions.iterator();
            while (it.hasNext()) {
                FieldDefinition fieldDef = it.next();

                // The prefixed name is recomputed for each definition; the result is the same on
                // every pass.
                if (property.toPrefixString(namespaceService).equals((fieldDef.getName()))) {
                    {
                        fieldDef.setLabel(label);
                    }
                }
            }
        }
    }

    /**
     * Left empty: submitted data is persisted without changes from this filter.
     */
    public void beforePersist(ItemType item, FormData data) {
    }

    /**
     * Left empty: nothing is done with the persisted object.
     */
    public void afterPersist(ItemType item, FormData data, PersistType persistedObject) {
    }

    // Setter methods for services

    /**
     * Set the node service
     *
     * @param nodeService the nodeService to set
     */
    public void setNodeService(NodeService nodeService) {
        // Needed by both branches of afterGenerate and by setGenericPropertyFields; it must be set
        // before any form is generated.
        this.nodeService = nodeService;
    }

    /**
     * Set the namespace service
     *
     * @param namespaceService the namespaceService to set
     */
    public void setNamespaceService(NamespaceService namespaceService) {
        // Needed by setFieldLabel and removeField to build prefixed field names.
        this.namespaceService = namespaceService;
    }
}
