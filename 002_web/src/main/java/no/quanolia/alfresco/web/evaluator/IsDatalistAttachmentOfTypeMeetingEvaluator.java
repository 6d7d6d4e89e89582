/*
 * Action evaluator for a document library item, passed in as JSON, that holds only for non-folder
 * content attached to a meeting minutes data list item. BaseEvaluator supplies no request, so the
 * Surf request context is taken from the current thread. The node reference is read from the
 * context's URI tokens or, failing that, its parameters. That reference goes to the repository web
 * script over the user's "alfresco" connector, and the reply's "data.sourceType" must equal
 * "lysedl:meetingMinutes". Only then is the item's own "node.type" consulted.
 */
package no.quanolia.alfresco.web.evaluator;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.web.evaluator.BaseEvaluator;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.ServletUtil;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.Connector;
import org.springframework.extensions.webscripts.connector.Response;

public class IsDatalistAttachmentOfTypeMeetingEvaluator extends BaseEvaluator
{
    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentOfTypeMeetingEvaluator.class);

    public boolean evaluate(JSONObject jsonObject)
    {
    	// Requires a Surf request bound to this thread, since the node reference and user id are
    	// both read from it.
    	RequestContext context = ThreadLocalRequestContext.getRequestContext();
	    
        // Use tokens if they exist and
        // resort to request parameters
        // if not
        Map<String, String>uriTokens = context.getUriTokens();
        String nodeRef = uriTokens.get("nodeRef");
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

                    // This is exact equality, unlike the substring tests in the sub-component
                    // evaluators, so a value with any extra prefix or suffix fails.
                    if (sourceType != null && sourceType.length() > 0 && sourceType.equals("lysedl:meetingMinutes"))
                    {
                    	// The "node" object comes from the evaluated item, not from the web script
                    	// reply. A "type" of "cm:folder" makes the result false; any other type
                    	// makes it true.
                    	JSONObject node = (JSONObject) jsonObject.get("node");
                    	if(node.get("type").equals("cm:folder")) {
                            return false;
                    	} else {
                            return true;
                    	}
                    }
                }
            }
            return false;
        }
        catch (ConnectorServiceException cse)
        {
            // Connector and parse failures are logged as text and treated as a non-match.
            LOGGER.error(cse.toString());
            return false;
        }
        catch (ParseException e)
        {
            LOGGER.error(e.toString());
            return false;
        }
    }

}
