// Stand-in for the web-UI host: the config a template sees, scoped by config condition.
package org.springframework.extensions.webscripts;

import java.util.Map;

public interface ConfigModel {

    Map<String, Object> getScoped();
}
