// Stand-in for the repository host: a plain host endpoint served beside the web scripts.
package stubs.repo.web;

import org.springframework.extensions.webscripts.Status;

/**
 * A host endpoint answers JSON under /alfresco/service. Every Spring bean of this type is
 * registered by the HTTP server at start, so a part adds endpoints (e.g. the form API) by
 * defining beans in its own context file. It runs as the request's user, in a transaction.
 */
public interface HostEndpoint {

    /** e.g. POST */
    String getMethod();

    /** URL template below /alfresco/service, e.g. /api/sites/{site}/memberships */
    String getUrl();

    /** The answer: a JSONObject, JSONArray or String written as it is, or a ContentReader whose content is sent with its mimetype. */
    Object execute(HttpWebScriptRequest req, Status status) throws Exception;
}
