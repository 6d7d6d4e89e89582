// Stand-in for the web-UI host: calls the repository's web scripts over HTTP as one user.
package org.springframework.extensions.webscripts.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.extensions.surf.exception.ConnectorServiceException;

public class Connector
{
    private final String endpointUrl;
    private final String userId;
    private final String password;

    public Connector(String endpointUrl, String userId, String password)
    {
        this.endpointUrl = endpointUrl;
        this.userId = userId;
        this.password = password;
    }

    /**
     * GET on the repository's service URL, e.g. "/api/lyse/forms/is-company-user".
     */
    public Response call(String uri) throws ConnectorServiceException
    {
        return call("GET", uri, null);
    }

    /**
     * Method and JSON body come in as plain arguments, and Basic credentials go with every call,
     * where Surf's connectors take method and content through a ConnectorContext and authenticate
     * through their authenticator.
     */
    public Response call(String method, String uri, String jsonBody) throws ConnectorServiceException
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(endpointUrl + uri).openConnection();
            conn.setRequestMethod(method);
            if (userId != null)
            {
                String credentials = userId + ":" + (password == null ? "" : password);
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            if (jsonBody != null)
            {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null)
            {
                try (InputStream body = in)
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    body.transferTo(buffer);
                    text = buffer.toString(StandardCharsets.UTF_8);
                }
            }
            return new Response(code, text);
        }
        catch (IOException e)
        {
            throw new ConnectorServiceException("Call to " + endpointUrl + uri + " failed: " + e.getMessage(), e);
        }
    }
}
