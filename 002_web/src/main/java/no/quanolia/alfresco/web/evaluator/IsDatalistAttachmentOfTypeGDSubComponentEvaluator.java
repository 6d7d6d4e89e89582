/*
 * Sub-component evaluator that is true when the node named by the URI tokens or the nodeRef
 * request parameter is attached to a datalist item whose source type contains genericDocument.
 * Unlike the action evaluator with the same source-type test, it has no record to inspect, so
 * folders are not excluded. The lookup goes URL-encoded through a connector bound to the current
 * user and session; a non-200 status, a connector, parse or encoding failure all yield false.
 */
package no.quanolia.alfresco.web.evaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.ServletUtil;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.extensibility.impl.DefaultSubComponentEvaluator;
import org.springframework.extensions.webscripts.connector.Connector;
import org.springframework.extensions.webscripts.connector.ConnectorService;
import org.springframework.extensions.webscripts.connector.Response;

public class IsDatalistAttachmentOfTypeGDSubComponentEvaluator extends DefaultSubComponentEvaluator {
    private static final Logger logger = Logger.getLogger(IsDatalistAttachmentOfTypeGDSubComponentEvaluator.class);

	@Override
	public boolean evaluate(RequestContext context, Map<String, String> params) {
		Map<String, String> uriTokens = context.getUriTokens();
        // The path token takes precedence; the request parameter is only read when the token is
        // missing.
        String nodeRef = uriTokens.get("nodeRef");
        if(nodeRef == null) {
        	nodeRef = context.getParameter("nodeRef");
        }
		try {
	        ConnectorService connectorSvc = context.getServiceRegistry().getConnectorService();
	        Connector conn = connectorSvc.getConnector("alfresco", context.getUserId(), ServletUtil.getSession());
			Response response = conn.call("/api/lyse/source-associated-datalistitem?nodeRef=" + URLEncoder.encode(String.valueOf(nodeRef), "UTF-8"));
			if (response.getStatus().getCode() != 200) {
				return false;
			}
			JSONParser parser = new JSONParser();
	        Object parsed = parser.parse(response.getText());
	        if(parsed instanceof JSONObject) {
	        	JSONObject data = (JSONObject ) ((JSONObject)parsed).get("data");
	        	String sourceType = (String) data.get("sourceType");
	        	// Any source type containing genericDocument passes, with exact casing, and no
	        	// node-type check follows.
	        	if (sourceType != null && sourceType.length() > 0 && sourceType.contains("genericDocument")) {
					return true;
				}
			}
		}
		catch (ConnectorServiceException cse)
		{
			logger.error(cse.toString());
		} catch (ParseException e) {
			logger.error(e.toString());
		} catch (UnsupportedEncodingException e) {
			logger.error(e.toString());
		}
		return false;
	}
}
