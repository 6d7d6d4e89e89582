/*
 * Action evaluator that is true when the current node is attached to a datalist item whose source
 * type contains mccPackages or mccCommissioningPackages. The nodeRef is looked for in the URI
 * tokens, then the request parameter, then the record being evaluated. It is sent URL-encoded
 * through a connector bound to the current user and session. No folder check is made. A non-200
 * status gives false silently; connector, parse and encoding failures are logged and give false.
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

public class IsDatalistAttachmentOfTypeMCCEvaluator extends BaseEvaluator {
    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentOfTypeMCCEvaluator.class);

	@Override
	public boolean evaluate(JSONObject jsonObject) {
		 RequestContext context = ThreadLocalRequestContext.getRequestContext();
        Map<String, String> uriTokens = context.getUriTokens();
        String nodeRef = uriTokens.get("nodeRef");
        if(nodeRef == null) {
        	nodeRef = context.getParameter("nodeRef");
        }
        // Last fallback: the nodeRef of the evaluated record, used when neither URI nor query
        // string supplies one.
        if(nodeRef == null) {
        	JSONObject node = (JSONObject) jsonObject.get("node");
        	nodeRef = (String) node.get("nodeRef");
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
	        	// Both names are needed because mccCommissioningPackages does not contain
	        	// mccPackages; the letters after mcc differ.
	        	if (sourceType != null && sourceType.length() > 0 && (sourceType.contains("mccPackages") || sourceType.contains("mccCommissioningPackages"))) {
					return true;
				}
			}
		}
		catch (ConnectorServiceException cse)
		{
			// The exception object itself is passed to the logger, so its string form is what gets
			// written.
			LOGGER.error(cse);
		} catch (ParseException e) {
			LOGGER.error(e);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e);
		}
		return false;
	}
}
