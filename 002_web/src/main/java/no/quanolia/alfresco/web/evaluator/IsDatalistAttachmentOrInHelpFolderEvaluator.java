/*
 * Shows a sub-component when the requested node either lies in the help folder or is attached to a
 * data list item, as reported by the repository. The node reference comes from URI tokens or
 * request parameters and goes to the source-associated data list item web script through the
 * user's "alfresco" connector. Two fields of the reply's "data" object are then tested in turn:
 * the "inHelpFolder" flag, then a non-empty "datalistUrl". A non-200 status, a non-object reply,
 * or a caught connector or parse failure ends at false.
 */
package no.quanolia.alfresco.web.evaluator;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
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

public class IsDatalistAttachmentOrInHelpFolderEvaluator extends DefaultSubComponentEvaluator
{

    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentEvaluator.class);

    private static final String query = "(+PATH:'/app:company_home/app:dictionary/cm:Help//*'";

    public boolean evaluate(RequestContext context, Map<String, String> params)
    {
        // Use tokens if they exist and
        // resort to request parameters
        // if not
        Map<String, String>uriTokens = context.getUriTokens();
        String nodeRef = uriTokens.get("nodeRef");
        if (nodeRef == null)
        {
            // The request parameter is a fallback used only when the URI tokens carry no nodeRef.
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
                    // Cast to Boolean, so the field must be a JSON boolean or absent; an absent
                    // key yields null.
                    Boolean inHelpFolder = (Boolean) data.get("inHelpFolder");

                    // BooleanUtils.isTrue treats null as false, so a reply without the flag falls
                    // through to the URL test instead of throwing.
                    if (BooleanUtils.isTrue(inHelpFolder))
                    {
                        return true;
                    }
                    else
                    {
                        String datalistUrl = (String) data.get("datalistUrl");
                        // A non-empty URL counts as attachment to a data list. An empty string or
                        // a missing key gives false.
                        if (datalistUrl != null && datalistUrl.length() > 0)
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
        catch (ConnectorServiceException cse)
        {
            // The catch blocks only log; control then reaches the shared false return after them.
            LOGGER.error(cse.toString());
        }
        catch (ParseException e)
        {
            LOGGER.error(e.toString());
        }
        return false;
    }
}
