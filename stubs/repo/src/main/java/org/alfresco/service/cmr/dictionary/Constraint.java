// Stand-in for the repository host: a constraint on property values.
package org.alfresco.service.cmr.dictionary;

import java.util.Map;

public interface Constraint {

    String getType();

    String getShortName();

    Map<String, Object> getParameters();
}
