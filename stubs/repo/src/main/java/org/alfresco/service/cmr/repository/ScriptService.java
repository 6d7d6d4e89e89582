// Stand-in for the repository host: runs JavaScript with the registered root objects.
package org.alfresco.service.cmr.repository;

import java.util.Map;

public interface ScriptService {

    /** Runs the script text; the model's entries are root objects next to the registered ones. Answers the script's value. */
    Object executeScriptString(String script, Map<String, Object> model);

    /** Runs the script at a classpath location, as executeScriptString. */
    Object executeScript(String scriptClasspath, Map<String, Object> model);
}
