// Stand-in for the repository host: a constraint other than LIST, kept as its type and parameters.
package stubs.repo.dictionary;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.alfresco.service.cmr.dictionary.Constraint;

public class ParameterConstraint implements Constraint {

    private final String type;
    private final String shortName;
    private final Map<String, Object> parameters;

    ParameterConstraint(String type, String shortName, Map<String, Object> parameters) {
        this.type = type;
        this.shortName = shortName;
        this.parameters = new LinkedHashMap<String, Object>(parameters);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public Map<String, Object> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }
}
