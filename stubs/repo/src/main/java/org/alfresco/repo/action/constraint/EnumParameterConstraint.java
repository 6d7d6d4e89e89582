// Stand-in for the repository host: action parameter values taken from the constants of an enum.
package org.alfresco.repo.action.constraint;

import java.util.LinkedHashMap;
import java.util.Map;

/** Each constant's text ({@code toString()}) is a value; its name is the label. */
public class EnumParameterConstraint extends BaseParameterConstraint {

    private String enumClassName;

    public void setEnumClassName(String enumClassName) {
        this.enumClassName = enumClassName;
    }

    @Override
    public Map<String, String> getAllowableValues() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            Class<?> enumClass = Class.forName(enumClassName, true, Thread.currentThread().getContextClassLoader());
            for (Object constant : enumClass.getEnumConstants()) {
                values.put(constant.toString(), ((Enum<?>) constant).name());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Enum class not found: " + enumClassName, e);
        }
        return values;
    }
}
