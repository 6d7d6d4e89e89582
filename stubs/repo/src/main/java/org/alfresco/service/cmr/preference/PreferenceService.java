// Stand-in for the repository host: per-user preferences.
package org.alfresco.service.cmr.preference;

import java.io.Serializable;
import java.util.Map;

public interface PreferenceService {

    Map<String, Serializable> getPreferences(String userName);

    void setPreferences(String userName, Map<String, Serializable> preferences);
}
