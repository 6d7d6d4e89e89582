// Stand-in for the repository host: per-user preferences kept in memory (dotted keys). A user's preferences start from
// the person's cm:preferenceValues text, a JSON object of dotted keys (as a start-up view may give it), when present.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.cmr.preference.PreferenceService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;

public class PreferenceServiceImpl implements PreferenceService {

    private static final QName PROP_PREFERENCE_VALUES = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "preferenceValues");

    private final Map<String, Map<String, Serializable>> preferences = new ConcurrentHashMap<String, Map<String, Serializable>>();

    private NodeService nodeService;
    private PersonService personService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    @Override
    public Map<String, Serializable> getPreferences(String userName) {
        return new HashMap<String, Serializable>(stored(userName));
    }

    @Override
    public void setPreferences(String userName, Map<String, Serializable> values) {
        // Changes stay only in this in-memory map and are never written back to the person node,
        // unlike Alfresco, which stores a user's preferences as JSON in the person's
        // cm:preferenceValues.
        Map<String, Serializable> stored = stored(userName);
        for (Map.Entry<String, Serializable> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                stored.remove(entry.getKey());
            } else {
                stored.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, Serializable> stored(String userName) {
        return preferences.computeIfAbsent(userName, this::load);
    }

    /** The person's cm:preferenceValues, e.g. {"org.alfresco.share.documentList.viewRendererName":"simple"}; none without it. */
    private Map<String, Serializable> load(String userName) {
        Map<String, Serializable> values = new ConcurrentHashMap<String, Serializable>();
        NodeRef person = personService == null ? null : personService.getPersonOrNull(userName);
        Serializable json = person == null ? null : nodeService.getProperty(person, PROP_PREFERENCE_VALUES);
        if (json instanceof String && !((String) json).trim().isEmpty()) {
            JSONObject object = new JSONObject((String) json);
            for (String key : object.keySet()) {
                values.put(key, (Serializable) object.get(key));
            }
        }
        return values;
    }
}
