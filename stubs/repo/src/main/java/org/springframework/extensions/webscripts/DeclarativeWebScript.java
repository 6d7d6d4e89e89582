// Stand-in for the repository host: the base of web scripts whose model is rendered by a view.
package org.springframework.extensions.webscripts;

import java.util.Map;

public class DeclarativeWebScript {

    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        return null;
    }

    /**
     * Returns the model without rendering a view, unlike Surf.
     */
    public Map<String, Object> execute(WebScriptRequest req, Status status, Cache cache) {
        return executeImpl(req, status, cache);
    }
}
