// Stand-in for the repository host: an action to run on a node, with its parameter values.
package org.alfresco.service.cmr.action;

import java.io.Serializable;
import java.util.Map;

public interface Action extends Serializable {

    String getId();

    String getActionDefinitionName();

    Serializable getParameterValue(String name);

    Map<String, Serializable> getParameterValues();

    void setParameterValue(String name, Serializable value);

    void addParameterValues(Map<String, Serializable> values);
}
