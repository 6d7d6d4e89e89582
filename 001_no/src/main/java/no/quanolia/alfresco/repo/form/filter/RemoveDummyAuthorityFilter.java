/*
 * Before a form is persisted, removes a placeholder node reference from every field whose value
 * text contains it. nodeUtils rewrites each such string, and the result is written back over the
 * field with overwrite on. nodeUtils must be injected through its setter before persisting. The
 * other phases do nothing.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;

public class RemoveDummyAuthorityFilter<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType> {
    private LyseNodeUtils nodeUtils;

    public void setNodeUtils(LyseNodeUtils nodeUtils) {
        this.nodeUtils = nodeUtils;
    }

    @Override
    public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
    }

    @Override
    public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
    }

    @Override
    public void beforePersist(ItemType item, FormData data) {
        String dummyNoderef = "workspace://SpacesStore/NONE";
        // The whole form data's string form is checked first, so fields are scanned only when the
        // placeholder appears somewhere.
        if (data.toString().contains(dummyNoderef)) {
            for (String field : data.getFieldNames()) {
                String values = data.getFieldData(field).getValue().toString();
                if (values.contains(dummyNoderef)) {
                    String newValues = nodeUtils.removeDummyNoderefFromString(values, dummyNoderef);
                    // Overwrite is true, so the cleaned string replaces the old value rather than
                    // being added to it. The field's value is a String from then on.
                    data.addFieldData(field, newValues, true);
                }
            }
        }

    }

    @Override
    public void afterPersist(ItemType item, FormData data, PersistType persistedObject) {
    }
}
