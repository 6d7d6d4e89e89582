// Stand-in for the repository host: generates and saves forms through the registered form processors.
package stubs.repo.forms;

import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.repo.forms.processor.FormProcessor;
import org.alfresco.repo.forms.processor.FormProcessorRegistry;

public class FormServiceImpl {

    private FormProcessorRegistry processorRegistry;

    public void setProcessorRegistry(FormProcessorRegistry processorRegistry) {
        this.processorRegistry = processorRegistry;
    }

    /** The form of the item; fields and forced fields may be empty (all fields). */
    public Form getForm(Item item, List<String> fields, List<String> forcedFields, Map<String, Object> context) {
        return processor(item).generate(item, fields, forcedFields, context);
    }

    /** Persists the data; returns what was persisted (a node, a task, a workflow instance, an action result). */
    public Object saveForm(Item item, FormData data) {
        return processor(item).persist(item, data);
    }

    private FormProcessor processor(Item item) {
        FormProcessor processor = processorRegistry.getApplicableFormProcessor(item);
        if (processor == null) {
            throw new FormException("No form processor for item " + item);
        }
        return processor;
    }
}
