// Stand-in for the repository host: field processors by key (the field name they make).
package org.alfresco.repo.forms.processor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FieldProcessorRegistry {

    private final Map<String, FieldProcessor> processors = new ConcurrentHashMap<String, FieldProcessor>();

    public void register(String key, FieldProcessor processor) {
        processors.put(key, processor);
    }

    public FieldProcessor get(String key) {
        return processors.get(key);
    }
}
