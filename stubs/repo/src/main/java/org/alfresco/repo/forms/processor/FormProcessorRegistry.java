// Stand-in for the repository host: the form processors, looked up by item.
package org.alfresco.repo.forms.processor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.forms.Item;

public class FormProcessorRegistry {

    private final List<FormProcessor> processors = new CopyOnWriteArrayList<FormProcessor>();

    public void addProcessor(FormProcessor processor) {
        processors.add(processor);
    }

    /** The first active processor applicable to the item, or null. */
    public FormProcessor getApplicableFormProcessor(Item item) {
        for (FormProcessor processor : processors) {
            if (processor.isActive() && processor.isApplicable(item)) {
                return processor;
            }
        }
        return null;
    }
}
