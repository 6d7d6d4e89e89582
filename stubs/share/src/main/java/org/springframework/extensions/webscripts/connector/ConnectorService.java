// Stand-in for the web-UI host: hands out connectors to the repository endpoint "alfresco".
package org.springframework.extensions.webscripts.connector;

import java.util.Map;

import org.springframework.extensions.surf.exception.ConnectorServiceException;

import stubs.share.ShareSession;

public class ConnectorService
{
    /** Endpoint id to base URL, e.g. "alfresco" to http://localhost:8080/alfresco/service. */
    private Map<String, String> endpoints;

    public void setEndpoints(Map<String, String> endpoints)
    {
        this.endpoints = endpoints;
    }

    /**
     * A connector that calls the endpoint as the given user, with the password the user gave to
     * the web UI in this session (the repository program checks no password).
     */
    public Connector getConnector(String endpointId, String userId, ShareSession session) throws ConnectorServiceException
    {
        String url = endpoints.get(endpointId);
        if (url == null)
        {
            throw new ConnectorServiceException("Unknown endpoint: " + endpointId);
        }
        String password = session != null ? session.getPassword() : null;
        return new Connector(url, userId, password);
    }
}
