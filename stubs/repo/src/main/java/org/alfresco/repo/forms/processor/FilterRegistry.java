// Stand-in for the repository host: the filters of one kind of form processor, in registration order.
package org.alfresco.repo.forms.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterRegistry<ItemType, PersistType> {

    private final List<Filter<ItemType, PersistType>> filters = new CopyOnWriteArrayList<Filter<ItemType, PersistType>>();

    public void addFilter(Filter<ItemType, PersistType> filter) {
        filters.add(filter);
    }

    /** The active filters. */
    public List<Filter<ItemType, PersistType>> getFilters() {
        List<Filter<ItemType, PersistType>> active = new ArrayList<Filter<ItemType, PersistType>>();
        for (Filter<ItemType, PersistType> filter : filters) {
            if (filter.isActive()) {
                active.add(filter);
            }
        }
        return active;
    }
}
