// Stand-in for the repository host: the definition of one action parameter.
package org.alfresco.service.cmr.action;

public interface ParameterDefinition {

    String getName();
}
