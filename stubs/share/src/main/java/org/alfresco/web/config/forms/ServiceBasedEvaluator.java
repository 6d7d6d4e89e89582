// Stand-in for the web-UI host: a config evaluator that asks the repository through the connector.
package org.alfresco.web.config.forms;

import org.apache.commons.logging.Log;
import org.springframework.extensions.config.evaluator.Evaluator;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.ServletUtil;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.Connector;
import org.springframework.extensions.webscripts.connector.Response;

public abstract class ServiceBasedEvaluator implements Evaluator
{
    protected abstract Log getLogger();

    /**
     * GET on the repository service URL as the current user; the answer's text, or null when there
     * is no request to act for. A status other than 200 is a failure of the call.
     */
    protected String callService(String serviceUrl) throws ConnectorServiceException
    {
        RequestContext context = ThreadLocalRequestContext.getRequestContext();
        if (context == null)
        {
            return null;
        }
        Connector connector = context.getServiceRegistry().getConnectorService().getConnector("alfresco",
                context.getUserId(), ServletUtil.getSession());
        Response response = connector.call(serviceUrl);
        if (response.getStatus().getCode() != 200)
        {
            throw new ConnectorServiceException("Service " + serviceUrl + " answered " + response.getStatus().getCode()
                    + ": " + response.getText());
        }
        return response.getText();
    }
}
