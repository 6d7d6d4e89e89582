// Stand-in for the repository host: base of a form filter that registers itself with a filter registry.
package org.alfresco.repo.forms.processor;

public abstract class AbstractFilter<ItemType, PersistType> implements Filter<ItemType, PersistType> {

    protected FilterRegistry<ItemType, PersistType> filterRegistry;
    protected boolean active = true;

    public void setFilterRegistry(FilterRegistry<ItemType, PersistType> filterRegistry) {
        this.filterRegistry = filterRegistry;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /** Adds this filter to its registry (Spring init-method). */
    public void register() {
        filterRegistry.addFilter(this);
    }
}
