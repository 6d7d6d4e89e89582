// Stand-in for the web-UI host: the answer of the repository to a connector call.
package org.springframework.extensions.webscripts.connector;

public class Response
{
    private final ResponseStatus status;
    private final String text;

    public Response(int code, String text)
    {
        this.status = new ResponseStatus(code);
        this.text = text;
    }

    public ResponseStatus getStatus()
    {
        return status;
    }

    public String getText()
    {
        return text;
    }
}
