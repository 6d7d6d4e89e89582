/*
 * Narrows a generated workflow task form to the generic fields that are switched on by the parent
 * of the task's related data-list item, and relabels them with labels stored on that parent.
 * afterGenerate reads the related item's node reference from the form data and checks that the
 * item's type is the generic action list type. It then passes the item's primary parent to
 * setGenericPropertyFields, which reads an enabled flag and a label for each slot from the
 * parent's properties. An enabled slot has its field definitions relabelled through setFieldLabel,
 * and a disabled slot has its definitions and data dropped through removeField. Both helpers match
 * fields by the QName's prefixed name, so nodeService and namespaceService must be set before any
 * form is generated.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.io.Serializable;
import java.util.Collection;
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
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GenericPropertiesTaskFormFilter extends
		AbstractFilter<WorkflowTask, WorkflowTask> {

	private static final Logger LOGGER = Logger.getLogger(GenericPropertiesTaskFormFilter.class);

	/**
	 * Used to read the related item's type and primary parent and the parent's properties.
	 */
	private NodeService nodeService;
	/**
	 * Turns each QName into the prefixed "prefix:local" string that is compared with field
	 * definition names.
	 */
	private NamespaceService namespaceService;

	/**
	 * Nothing is done before generation, because all work needs the finished field definitions and
	 * form data.
	 */
	@Override
	public void beforeGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
			Map<String, Object> context) {
	}

	/**
	 * The form is left untouched unless the related-item data field is present, holds at least one
	 * node reference string, and that node has the generic action list type.
	 */
	@Override
	public void afterGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
			Map<String, Object> context) {

		// Determine whether this form display generic sub-type properties
		FormData.FieldData relatedDatalistItem = form.getFormData().getFieldData(
				"assoc_lysewf_relatedDatalistItem");

		// Stays null when the field is absent or its collection is empty, which skips every change
		// below.
		NodeRef datalistItemNodeRef = null;

		if (relatedDatalistItem != null) {

			Collection values = (Collection) relatedDatalistItem.getValue();

			// Ugly looping in order to get last element in the collection
			for (Object nodeRefString : values) {

				// Each pass overwrites the previous value, so for a collection of two reference
				// strings only the node built from the second one is used.
				datalistItemNodeRef = new NodeRef((String) nodeRefString);
			}
		}

		// The null check comes first, so getType is never called with a null reference.
		if (datalistItemNodeRef != null
				&& LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(nodeService.getType(datalistItemNodeRef))) {

			// The primary parent holds the enabled flags and labels that decide which fields
			// survive.
			NodeRef parentRef = nodeService.getPrimaryParent(datalistItemNodeRef).getParentRef();
			if (parentRef != null) {
				setGenericPropertyFields(parentRef, form);
			}
		}
	}

	/**
	 * Flags are tested with BooleanUtils.isTrue, so only Boolean.TRUE keeps and relabels a slot,
	 * and a missing flag (null) or FALSE removes it. For example, if the number 2 flag is absent,
	 * both the definition and any "prop_" data for the second number field are removed.
	 */
	private void setGenericPropertyFields(NodeRef parentRef, Form form) {

		// All properties are read once, and every flag and label below is looked up in this single
		// map.
		Map<QName, Serializable> properties = nodeService.getProperties(parentRef);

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

		Boolean firstMemberEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_1_ENABLED);
		Boolean secondMemberEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_2_ENABLED);
		Boolean thirdMemberEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_3_ENABLED);

		Boolean firstGroupEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_GROUP_ASSOC_1_ENABLED);
		Boolean secondGroupEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_GROUP_ASSOC_2_ENABLED);

		Boolean genericConclusionEnabled = (Boolean) properties
				.get(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY_ENABLED);
		Boolean genericActionEnabled = (Boolean) properties.get(LyseModel.PROP_GENERIC_TEXT_ACTION_PROPERTY_ENABLED);

		// This list is reused for every relabelling, while removeField asks the form for its
		// definitions again on each call.
		List<FieldDefinition> fieldDefinitions = form.getFieldDefinitions();

		// A kept field gets the label exactly as read, so a slot whose label property is not set
		// has null passed to setLabel.
		if (BooleanUtils.isTrue(firstEnabled)) {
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

		// The three number slots follow the same keep-and-relabel or remove rule as the ten text
		// slots.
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

		// Each member and group slot has two form fields, the association and its text-property
		// twin, and both get the same label or are both removed, so the two never get out of step.
		if (BooleanUtils.isTrue(firstMemberEnabled)) {
			String member1label = (String) properties.get(LyseModel.PROP_GENERIC_MEMBER_ASSOC_LABEL_1);
			setFieldLabel(member1label, LyseModel.PROP_GENERIC_MEMBER1_AS_TEXT, fieldDefinitions);
			setFieldLabel(member1label, LyseModel.ASSOC_GENERIC_MEMBER1, fieldDefinitions);
		} else {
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

		if (BooleanUtils.isTrue(genericConclusionEnabled)) {
			String genericConclusionLabel = (String) properties
					.get(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY_LABEL);
			setFieldLabel(genericConclusionLabel, LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, fieldDefinitions);
		} else {
			removeField(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, form);
		}

		if (BooleanUtils.isTrue(genericActionEnabled)) {
			String genericActionLabel = (String) properties.get(LyseModel.PROP_GENERIC_TEXT_ACTION_PROPERTY_LABEL);
			// Unlike the other slots, a blank or missing action label leaves the field's current
			// label in place instead of overwriting it.
			if(StringUtils.isNotBlank(genericActionLabel)) {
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
	 * Compares every definition's name with the QName's prefixed form, and on a match removes the
	 * definition through the iterator so the list can change during the loop. It then derives the
	 * form data key from the name: "x:y" becomes "prop_x_y" for a property definition, "assoc_x_y"
	 * for an association, and stays "x_y" for any other kind. The loop keeps going after a match,
	 * so every definition with that name is removed.
	 */
	private void removeField(QName propGenericTextProperty1, Form form) {

		for (Iterator<FieldDefinition> iterator = form.getFieldDefinitions().iterator(); iterator.hasNext();) {
			FieldDefinition fieldDefinition = iterator.next();
			if (propGenericTextProperty1.toPrefixString(namespaceService).equals(fieldDefinition.getName())) {

				iterator.remove();

				String fieldName = (fieldDefinition.getName()).replace(":", "_");

				if (fieldDefinition instanceof PropertyFieldDefinition) {
					fieldName = "prop_" + fieldName;
				} else if (fieldDefinition instanceof AssociationFieldDefinition) {
					fieldName = "assoc_" + fieldName;
				}

				// A definition with no generated data loses only its definition, and no data entry
				// is touched.
				if (form.dataExists(fieldName)) {
					form.getFormData().removeFieldData(fieldName);
				}
			}
		}
	}

	/**
	 * Relabels every definition whose name equals the QName's prefixed string, and leaves the list
	 * unchanged when nothing matches.
	 */
	private void setFieldLabel(String label, QName propGenericTextProperty1, List<FieldDefinition> fieldDefinitions) {

		for (FieldDefinition fieldDefinition : fieldDefinitions) {
			if (propGenericTextProperty1.toPrefixString(namespaceService).equals(fieldDefinition.getName())) {
				fieldDefinition.setLabel(label);
			}
		}
	}

	/**
	 * Saving the form needs no extra work from this filter, so both persist hooks are empty.
	 */
	@Override
	public void beforePersist(WorkflowTask item, FormData data) {
	}

	@Override
	public void afterPersist(WorkflowTask task, FormData data, WorkflowTask persistedObject) {

	}

	/**
	 * Must be set before afterGenerate runs, because it is dereferenced there without a null
	 * check.
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}
}
