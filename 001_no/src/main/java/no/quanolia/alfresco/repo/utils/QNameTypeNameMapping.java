package no.quanolia.alfresco.repo.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a type's prefixed name, such as "lysedl:action", to the label shown for items of that
 * type. The map is set in the Spring configuration.
 */
public class QNameTypeNameMapping {

    /**
     * Empty until Spring sets it. A type missing from the map gets null from get.
     */
    private Map<String, String> map = new HashMap<String, String>();

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        // The given map is kept, not copied.
        this.map = map;
    }

}
