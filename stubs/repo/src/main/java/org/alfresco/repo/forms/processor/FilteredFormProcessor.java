// Stand-in for the repository host: a form processor that runs the filters of its registry around its work.
package org.alfresco.repo.forms.processor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.Item;

public abstract class FilteredFormProcessor<ItemType, PersistType> extends AbstractFormProcessor {

    protected FilterRegistry<ItemType, PersistType> filterRegistry;

    public void setFilterRegistry(FilterRegistry<ItemType, PersistType> filterRegistry) {
        this.filterRegistry = filterRegistry;
    }

    @Override
    public Form generate(Item item, List<String> fields, List<String> forcedFields, Map<String, Object> context) {
        ItemType typedItem = getTypedItem(item);
        Form form = new Form(item);
        form.setFormData(new FormData());
        List<String> fieldList = fields == null ? Collections.<String>emptyList() : fields;
        List<String> forcedList = forcedFields == null ? Collections.<String>emptyList() : forcedFields;
        for (Filter<ItemType, PersistType> filter : filters()) {
            filter.beforeGenerate(typedItem, fieldList, forcedList, form, context);
        }
        internalGenerate(typedItem, fieldList, forcedList, form, context);
        for (Filter<ItemType, PersistType> filter : filters()) {
            filter.afterGenerate(typedItem, fieldList, forcedList, form, context);
        }
        return form;
    }

    @Override
    public Object persist(Item item, FormData data) {
        ItemType typedItem = getTypedItem(item);
        for (Filter<ItemType, PersistType> filter : filters()) {
            filter.beforePersist(typedItem, data);
        }
        PersistType persisted = internalPersist(typedItem, data);
        for (Filter<ItemType, PersistType> filter : filters()) {
            filter.afterPersist(typedItem, data, persisted);
        }
        return persisted;
    }

    private List<Filter<ItemType, PersistType>> filters() {
        return filterRegistry == null ? Collections.<Filter<ItemType, PersistType>>emptyList() : filterRegistry.getFilters();
    }

    /** The item's object (node, type definition, task ...); sets the item's type. */
    protected abstract ItemType getTypedItem(Item item);

    protected abstract void internalGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context);

    protected abstract PersistType internalPersist(ItemType item, FormData data);
}
