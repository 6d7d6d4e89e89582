// Stand-in for the web-UI host: the web-UI services a request reaches.
package org.springframework.extensions.surf;

import org.springframework.extensions.webscripts.connector.ConnectorService;

public class WebFrameworkServiceRegistry
{
    private ConnectorService connectorService;

    public void setConnectorService(ConnectorService connectorService)
    {
        this.connectorService = connectorService;
    }

    public ConnectorService getConnectorService()
    {
        return connectorService;
    }
}
