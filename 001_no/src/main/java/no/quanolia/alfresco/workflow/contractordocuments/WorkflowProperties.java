/*
 * Holds a per-type lookup, filled once through setTypes, from a datalist item type to named
 * workflow property QNames. The listeners use it to resolve property names for each item type.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.namespace.QName;

public class WorkflowProperties {

    private Map<QName, Map<String, QName>> typesMap;

    /**
     * Keys and values must be strings that QName.createQName(String) accepts. The inner map for
     * each type is rebuilt from the given configuration.
     */
    public void setTypes(Map<String, Map<String, String>> types) {
        typesMap = new HashMap<QName, Map<String, QName>>(types.size());

        for (String key : types.keySet()) {
            QName keyQ = QName.createQName(key);
            if (!typesMap.containsKey(keyQ))
                typesMap.put(keyQ, new HashMap<String, QName>());
            for (String childKey : types.get(key).keySet()) {
                String value = types.get(key).get(childKey);
                typesMap.get(keyQ).put(childKey, QName.createQName(value));
            }
        }
    }

    /**
     * An unknown property returns null. A type missing from the map makes the chained get throw
     * NullPointerException.
     */
    public QName getWorkflowProperty(QName type, String prop) {
        return typesMap.get(type).get(prop);
    }
}
