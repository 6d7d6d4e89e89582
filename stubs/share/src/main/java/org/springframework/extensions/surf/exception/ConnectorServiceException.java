// Stand-in for the web-UI host: failure to reach the repository through a connector.
package org.springframework.extensions.surf.exception;

public class ConnectorServiceException extends Exception
{
    public ConnectorServiceException(String message)
    {
        super(message);
    }

    public ConnectorServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
