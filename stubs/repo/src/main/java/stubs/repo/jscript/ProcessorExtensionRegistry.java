// Stand-in for the repository host: the root objects registered with a script or template processor, by name.
package stubs.repo.jscript;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessorExtensionRegistry {

    private final Map<String, Object> extensions = new LinkedHashMap<String, Object>();

    public synchronized void register(String name, Object extension) {
        extensions.put(name, extension);
    }

    public synchronized Object getExtension(String name) {
        return extensions.get(name);
    }

    /** All root objects by name, to be put into a script scope or a template model. */
    public synchronized Map<String, Object> getExtensions() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(extensions));
    }
}
