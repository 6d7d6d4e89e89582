// Stand-in for the web-UI host: the HTTP status of a connector response.
package org.springframework.extensions.webscripts.connector;

public class ResponseStatus
{
    private final int code;

    public ResponseStatus(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
