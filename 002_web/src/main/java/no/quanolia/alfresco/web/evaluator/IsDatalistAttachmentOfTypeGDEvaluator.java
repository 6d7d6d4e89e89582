/*
 * Action evaluator that is true when the current node is attached to a datalist item whose source
 * type contains genericDocument and the node is not a folder. The nodeRef is looked for in three
 * places in turn: the URI tokens, the request parameter, then the nodeRef of the record being
 * evaluated. It is sent URL-encoded through a connector bound to the current user and session. A
 * non-200 status gives false without logging; connector, parse and encoding failures are logged
 * and give false.
 */
package no.quanolia.alfresco.web.evaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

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
import org.springframework.extensions.webscripts.connector.ConnectorService;
import org.springframework.extensions.webscripts.connector.Response;

public class IsDatalistAttachmentOfTypeGDEvaluator extends BaseEvaluator {
    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentOfTypeGDEvaluator.class);

	@Override
	public boolean evaluate(JSONObject jsonObject) {
		 RequestContext context = ThreadLocalRequestContext.getRequestContext();
        Map<String, String> uriTokens = context.getUriTokens();
        String nodeRef = uriTokens.get("nodeRef");
        if(nodeRef == null) {
        	nodeRef = context.getParameter("nodeRef");
        }
        // The third source lets this evaluator work in lists where neither the page URI nor the
        // query string names a node, taking the nodeRef of each evaluated record.
        if(nodeRef == null) {
        	JSONObject node = (JSONObject) jsonObject.get("node");
        	nodeRef = (String) node.get("nodeRef");
        }
		try {
	        ConnectorService connectorSvc = context.getServiceRegistry().getConnectorService();
	        Connector conn = connectorSvc.getConnector("alfresco", context.getUserId(), ServletUtil.getSession());
			// The nodeRef is URL-encoded so its colons and slashes arrive as one query value.
			Response response = conn.call("/api/lyse/source-associated-datalistitem?nodeRef=" + URLEncoder.encode(String.valueOf(nodeRef), "UTF-8"));
			if (response.getStatus().getCode() != 200) {
				return false;
			}

			JSONParser parser = new JSONParser();
	        Object parsed = parser.parse(response.getText());
	        if(parsed instanceof JSONObject) {
	        	JSONObject data = (JSONObject ) ((JSONObject)parsed).get("data");
	        	String sourceType = (String) data.get("sourceType");
	        	// Only a non-folder node whose source type is the generic document type yields true;
	        	// every other path yields false.
	        	if (sourceType != null && sourceType.length() > 0 && sourceType.contains("genericDocument")) {
	        		JSONObject node = (JSONObject) jsonObject.get("node");
	        		if(!node.get("type").equals("cm:folder")) {
	        			return true;
	        		}
				}
			}
		}
		catch (ConnectorServiceException cse)
		{
			LOGGER.error(cse.toString());
		} catch (ParseException e) {
			LOGGER.error(e.toString());
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.toString());
		}
		return false;
	}
}
