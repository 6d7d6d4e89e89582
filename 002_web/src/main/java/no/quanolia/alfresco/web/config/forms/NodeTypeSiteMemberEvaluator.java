package no.quanolia.alfresco.web.config.forms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.alfresco.web.config.forms.NodeTypeEvaluator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.exception.ConnectorServiceException;

/**
 * NodeTypeEvaluator that, when the node type matches, calls a webscript
 * to check whether the current user is a member of the site where the node resides.
 */
public class NodeTypeSiteMemberEvaluator extends NodeTypeEvaluator
{
    /** Logger */
    private static Log log = LogFactory.getLog(NodeTypeSiteMemberEvaluator.class);

    protected static final String JSON_NODE_REF = "nodeRef";

    /**
     * Only when the superclass matches the node type is the site membership check made; otherwise
     * the superclass result is returned unchanged.
     */
    @Override
    protected boolean checkJsonAgainstCondition(String condition, String jsonResponseString)
    {
        boolean result = super.checkJsonAgainstCondition(condition, jsonResponseString);

        // if we are here we've found a matching content type
        if (result) {
        	try {
                JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));

                Object nodeRefObj = null;
                // A missing or non-string nodeRef skips the remote call and leaves the node-type
                // match as the result.
                if (json.has(JSON_NODE_REF)) {
                    nodeRefObj = json.get(JSON_NODE_REF);
                }

                if (nodeRefObj instanceof String) {
                	 String nodeRefString = (String)nodeRefObj;
                	 try {
                		  // The nodeRef is URL-encoded because it contains characters such as ':'
                		  // and '/' that would otherwise break the query string.
                		  String resultJSON = callService("/api/lyse/forms/is-site-member-where-node-resides?nodeRef="+URLEncoder.encode(nodeRefString, "UTF-8"));
                		  org.json.simple.JSONObject jsonResult = (org.json.simple.JSONObject) new JSONParser().parse(resultJSON);
                		  // The service must answer with a boolean siteMember field; a missing
                		  // field gives null, and unboxing it into result throws.
                		  result = (Boolean) jsonResult.get("siteMember");
                	 } catch (ConnectorServiceException | ParseException | UnsupportedEncodingException e) {
                		  // On a connector, parse or encoding failure the form does not apply.
                		  log.error("An error occurred when calling webscript", e);
                		  result = false;
                	 }
                }
            }
            catch (JSONException e)
            {
                if (getLogger().isWarnEnabled())
                    getLogger().warn("Failed to find node type in JSON response from metadata service: " + e.getMessage());
            }
        }

        return result;
    }
}
