/*
 * Action evaluator that holds when the viewed node is a data list attachment taking part in a
 * workflow, apart from three excluded list types. The request context is pulled from the current
 * thread, because the evaluator receives only the item JSON, which this method does not read. The
 * node reference from URI tokens or parameters is sent to the repository web script over the
 * user's "alfresco" connector. The reply's "data" object supplies both the "partOfWorkflow" flag
 * and the "sourceType". The type exclusion runs before the flag test, so an excluded type gives
 * false even when the flag is true.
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

public class IsDatalistAttachmentPartOfWorkflowEvaluator extends BaseEvaluator
{
    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentPartOfWorkflowEvaluator.class);

    public boolean evaluate(JSONObject jsonObject)
    {
    	// A Surf request must be bound to this thread; the node reference and user id are read
    	// from it.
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
                    // The Boolean is unboxed into a primitive, so the key must be present with a
                    // boolean value for this line to complete.
                    boolean partOfWorkflow = (Boolean)data.get("partOfWorkflow");
                    // toString is used rather than a cast, so any JSON value is turned into text.
                    // The comparisons below are exact: "lysedl:mccPackages" matches, but
                    // "mccPackages" without the prefix does not.
                    String datalistType = data.get("sourceType").toString();
                    // These list types always return false, whatever the workflow flag.
                    if ("lysedl:civilMeasuredQuantity".equals(datalistType) || "lysedl:mccPackages".equals(datalistType)
                            || "lysedl:mccCommissioningPackages".equals(datalistType)) 
                    {
                        return false;
                    }
                    // Reached only for other list types, where the flag alone decides: true when
                    // the item is in a workflow.
                    if (partOfWorkflow == false) 
                    {
                        return false;
                    }
                    return true;
                }
                else
                {
                    // A reply that parses to something other than an object, such as a JSON array,
                    // hides the action.
                    return false;
                }
            }
            
            return false; 
        }
        catch (ConnectorServiceException cse)
        {
            // Connector and parse failures are logged as text and treated as not part of a
            // workflow.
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
