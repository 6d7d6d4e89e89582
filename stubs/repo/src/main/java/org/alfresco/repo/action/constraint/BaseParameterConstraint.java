// Stand-in for the repository host: the allowed values of an action parameter, named by its bean name.
package org.alfresco.repo.action.constraint;

import java.util.Map;

import org.springframework.beans.factory.BeanNameAware;

public abstract class BaseParameterConstraint implements BeanNameAware {

    private String name;

    @Override
    public void setBeanName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Allowed values, each with its display label, in order. */
    public abstract Map<String, String> getAllowableValues();

    public boolean isValidValue(String value) {
        return getAllowableValues().containsKey(value);
    }
}
