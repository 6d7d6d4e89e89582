// Stand-in for the repository host: per-user preferences kept in memory (dotted keys).
package stubs.repo.svc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.preference.PreferenceService;

public class PreferenceServiceImpl implements PreferenceService {

    private final Map<String, Map<String, Serializable>> preferences = new ConcurrentHashMap<String, Map<String, Serializable>>();

    @Override
    public Map<String, Serializable> getPreferences(String userName) {
        Map<String, Serializable> values = preferences.get(userName);
        return values == null ? new HashMap<String, Serializable>() : new HashMap<String, Serializable>(values);
    }

    @Override
    public void setPreferences(String userName, Map<String, Serializable> values) {
        Map<String, Serializable> stored = preferences.computeIfAbsent(userName, key -> new ConcurrentHashMap<String, Serializable>());
        for (Map.Entry<String, Serializable> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                stored.remove(entry.getKey());
            } else {
                stored.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
