/*
 * Decides whether a page sub-component is shown for a node. It asks the repository, through the
 * current user's "alfresco" connector, which data list item the node is attached to, and then
 * tests that item's source type. The node reference comes from the URI tokens first and the
 * request parameters second, and is appended to the web script query. The "data.sourceType" string
 * in the JSON reply decides the answer. A non-200 status, a reply that is not a JSON object, or a
 * caught connector or parse failure each yields false.
 */
package no.quanolia.alfresco.web.evaluator;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.ServletUtil;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.extensibility.impl.DefaultSubComponentEvaluator;
import org.springframework.extensions.webscripts.connector.Connector;
import org.springframework.extensions.webscripts.connector.Response;

public class IsDatalistAttachmentOfTypeMCCSubComponentEvaluator extends DefaultSubComponentEvaluator
{
    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentOfTypeMCCSubComponentEvaluator.class);

    public boolean evaluate(RequestContext context, Map<String, String> params)
    {
        // Use tokens if they exist and
        // resort to request parameters
        // if not
        Map<String, String>uriTokens = context.getUriTokens();
        String nodeRef = uriTokens.get("nodeRef");
        // A URI token named nodeRef takes precedence; the request parameter is read only when the
        // token map has no such entry.
        if (nodeRef == null)
        {
            nodeRef = context.getParameter("nodeRef");
        }

        try
        {
            // Retrieve the 'alfresco' connector with the user's session
            Connector conn = context.getServiceRegistry().getConnectorService().getConnector("alfresco",
                                                                       context.getUserId(),
                                                                       ServletUtil.getSession());
    
            // Send the request to a Web Script - returns a Response object
            Response response = conn.call("/api/lyse/source-associated-datalistitem?nodeRef=" + nodeRef);

            // Any status other than 200 skips parsing and falls through to the false result below.
            if (response.getStatus().getCode() == HttpServletResponse.SC_OK)
            {
                // parse the response text
                JSONParser parser = new JSONParser();
                Object obj = parser.parse(response.getText());
                if (obj instanceof JSONObject)
                {
                    // Parsed fine
                    JSONObject json = (JSONObject) obj;
                    JSONObject data = (JSONObject) json.get("data");
                    String sourceType = (String) data.get("sourceType");

                    // Matching is by substring. "lysedl:mccPackages" passes the first test, but
                    // "lysedl:mccCommissioningPackages" does not contain "mccPackages", so it
                    // needs the second test. The null check must come first, since contains on a
                    // null string would throw.
                    if (sourceType != null && sourceType.length() > 0 && (sourceType.contains("mccPackages") || (sourceType.contains("mccCommissioningPackages"))))
                    {
                        return true;
                    }
                }
            }
    
            return false;
        }
        catch (ConnectorServiceException cse)
        {
            // Failures are logged and hide the component rather than breaking the page render.
            LOGGER.error(cse);
            return false;
        }
        catch (ParseException e)
        {
            LOGGER.error(e);
            return false;
        }
    }

}
