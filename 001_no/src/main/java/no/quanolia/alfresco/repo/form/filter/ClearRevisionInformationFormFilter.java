package no.quanolia.alfresco.repo.form.filter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.apache.commons.lang.StringUtils;

/**
 * This is a Form Filter implementation of the Filter interface. A custom Filter
 * implementation can provide any before- or after-processing of an object. This
 * Filter is applied if a document or folder is updated, to clear the revision
 * fields when a new revision is created for documents in the Company's Document
 * Library (CDL).
 * 
 * @see org.alfresco.repo.forms.processor.Filter
 */
public class ClearRevisionInformationFormFilter<ItemType, PersistType> extends
		AbstractFilter<ItemType, PersistType>
	{

	/** Assigned datalists */
	HashMap<String, List<String>> datalists = new HashMap<String, List<String>>()
	{
		{
            // Keys are data list type names compared with the form item's type; values are the
            // field names that are blanked when a revision form is opened.
            put("lysedl:cdlDataList"
                    , Arrays.asList("lyse:cdlRevisionNumber"
                            , "lyse:cdlRevisionDate"));
            put("lysedl:companysDocumentDataList"
                    , Arrays.asList("lyse:cdlRevisionNumber"
                            , "lyse:cdlRevisionDate"));
		}
	};

	public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context)
	{
	}

	public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context)
	{
		// Without a context there is no formId, so no revision form can be recognised and the form
		// stays as generated.
		if (context == null)
		{
			return;
		}

		FormData data = form.getFormData();
		if (null == data)
		{
			return;
		}

      	String formId = (String)context.get("formId");
        if (StringUtils.isEmpty(formId)) {
        	return;
        }

        // Fields are cleared only on the "edit-revision" form; ordinary edit forms of the same
        // types keep their current revision number and date.
        if (StringUtils.equals(formId, "edit-revision") && this.datalists.containsKey(form.getItem().getType())) {
        	for (FieldDefinition fieldDef : form.getFieldDefinitions()) {
        		if (datalists.get(form.getItem().getType()).contains(fieldDef.getName())) {
        			// Both the default value and the submitted data are removed, so the user
        			// starts the new revision with empty fields and must enter fresh values.
        			fieldDef.setDefaultValue(null);
        			if (form.getFormData() != null) {
        				form.getFormData().removeFieldData(fieldDef.getDataKeyName());
        			}
        		}
        	}
        }
    }

	public void beforePersist(ItemType item, FormData data)
	{
	}

	public void afterPersist(ItemType item, FormData data,
			PersistType persistedObject)
	{
	}

}
