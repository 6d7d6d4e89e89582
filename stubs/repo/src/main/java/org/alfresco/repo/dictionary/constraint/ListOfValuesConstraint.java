// Stand-in for the repository host: the LIST constraint, a fixed list of allowed values.
package org.alfresco.repo.dictionary.constraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.DictionaryService;

public class ListOfValuesConstraint implements Constraint {

    public static final String CONSTRAINT_TYPE = "LIST";

    private String shortName;
    private List<String> allowedValues = Collections.emptyList();
    private boolean caseSensitive = true;

    @Override
    public String getType() {
        return CONSTRAINT_TYPE;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public List<String> getAllowedValues() {
        return Collections.unmodifiableList(allowedValues);
    }

    /**
     * An empty list is stored as it is here, unlike Alfresco's constraint, which rejects a missing
     * or empty list with a dictionary exception; a null list fails here only because copying it
     * throws a NullPointerException.
     */
    public void setAllowedValues(List<String> allowedValues) {
        this.allowedValues = new ArrayList<String>(allowedValues);
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** The label of "listconstraint.<prefix>_<name>.<value>", else the value itself. */
    public String getDisplayLabel(String constraintAllowableValue, DictionaryService dictionaryService) {
        if (shortName != null) {
            String key = "listconstraint." + shortName.replace(":", "_") + "." + constraintAllowableValue;
            String label = dictionaryService.getMessage(key);
            if (label != null) {
                return label;
            }
        }
        return constraintAllowableValue;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("allowedValues", getAllowedValues());
        parameters.put("caseSensitive", caseSensitive);
        return parameters;
    }
}
