// Stand-in for the repository host: the namespace registry, filled from the loaded models.
package stubs.repo.dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.alfresco.service.namespace.NamespaceService;

/**
 * All instances share one registry, so QName.toPrefixString() without a resolver sees the same
 * prefixes as the Spring bean.
 */
public class NamespaceServiceImpl implements NamespaceService {

    private static final Map<String, String> URI_BY_PREFIX = new LinkedHashMap<String, String>();
    private static final NamespaceServiceImpl SHARED = new NamespaceServiceImpl();

    static {
        // Only these prefixes exist before models load; the repository also gets others, such as
        // rule and act, from its bootstrap models.
        register("", DEFAULT_URI);
        register("cm", CONTENT_MODEL_1_0_URI);
        register("sys", SYSTEM_MODEL_1_0_URI);
        register("app", APP_MODEL_1_0_URI);
        register("d", DICTIONARY_MODEL_1_0_URI);
        register("bpm", BPM_MODEL_1_0_URI);
        register("wf", WORKFLOW_MODEL_1_0_URI);
        register("fm", FORUMS_MODEL_1_0_URI);
        register("st", "http://www.alfresco.org/model/site/1.0");
        register("dl", "http://www.alfresco.org/model/datalist/1.0");
        register("lnk", "http://www.alfresco.org/model/linksmodel/1.0");
        register("usr", "http://www.alfresco.org/model/user/1.0");
        register("ver2", "http://www.alfresco.org/model/versionstore/2.0");
    }

    public static NamespaceServiceImpl getShared() {
        return SHARED;
    }

    /** Maps a prefix to a URI; a prefix already mapped keeps its first URI. */
    public static void register(String prefix, String uri) {
        synchronized (URI_BY_PREFIX) {
            if (!URI_BY_PREFIX.containsKey(prefix)) {
                URI_BY_PREFIX.put(prefix, uri);
            }
        }
    }

    @Override
    public String getNamespaceURI(String prefix) {
        synchronized (URI_BY_PREFIX) {
            return URI_BY_PREFIX.get(prefix == null ? "" : prefix);
        }
    }

    @Override
    public Collection<String> getPrefixes(String namespaceURI) {
        Collection<String> prefixes = new ArrayList<String>();
        synchronized (URI_BY_PREFIX) {
            for (Map.Entry<String, String> entry : URI_BY_PREFIX.entrySet()) {
                if (entry.getValue().equals(namespaceURI)) {
                    prefixes.add(entry.getKey());
                }
            }
        }
        return prefixes;
    }

    @Override
    public Collection<String> getPrefixes() {
        synchronized (URI_BY_PREFIX) {
            return Collections.unmodifiableList(new ArrayList<String>(URI_BY_PREFIX.keySet()));
        }
    }

    @Override
    public Collection<String> getURIs() {
        synchronized (URI_BY_PREFIX) {
            return Collections.unmodifiableSet(new LinkedHashSet<String>(URI_BY_PREFIX.values()));
        }
    }
}
