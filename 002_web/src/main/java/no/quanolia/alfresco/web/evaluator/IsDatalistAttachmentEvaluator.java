/*
 * Decides whether a sub-component is shown for a node taken from the URI tokens or, failing that,
 * the nodeRef request parameter. It first runs a full-text node search, through a connector bound
 * to the current user and session, for that node id under the Help folder of the data dictionary,
 * and returns true on any hit. Otherwise it asks a repository webscript for the datalist item the
 * node is associated with and returns true when the reply holds a non-empty datalistUrl. A non-200
 * reply to the second call, or a connector, parse or encoding failure, gives false.
 */
package no.quanolia.alfresco.web.evaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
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

public class IsDatalistAttachmentEvaluator extends DefaultSubComponentEvaluator {
    private static final Logger LOGGER = Logger.getLogger(IsDatalistAttachmentEvaluator.class);
    /**
     * Opens a parenthesised path clause that nodeQuery closes after adding the ID term, so the two
     * must stay in step.
     */
    private static final String query = "(+PATH:'/app:company_home/app:dictionary/cm:Help//*'";

	@Override
	public boolean evaluate(RequestContext context, Map<String, String> params) {
        Map<String, String> uriTokens = context.getUriTokens();
        String nodeRef = uriTokens.get("nodeRef");
        if(nodeRef == null) {
        	nodeRef = context.getParameter("nodeRef");
        }
		try {
	        // Backslashes are doubled before quotes are escaped, so the backslashes added for
	        // quotes are not doubled again; a'b becomes a\'b. A null nodeRef turns into the text
	        // null here.
	        String nodeQuery = " AND ID:'" + String.valueOf(nodeRef).replace("\\", "\\\\").replace("'", "\\'") + "')";
	        ConnectorService connectorSvc = context.getServiceRegistry().getConnectorService();
	        // The same connector, tied to the current user id and HTTP session, serves both the
	        // search and the datalist lookup below.
	        Connector conn = connectorSvc.getConnector("alfresco", context.getUserId(), ServletUtil.getSession());
	        Response responseMeta = conn.call("/slingshot/node/search?q=" + query + URLEncoder.encode(nodeQuery, "UTF-8") + "&store=workspace://SpacesStore&maxResults=100%22&lang=fts-alfresco");
	        if(responseMeta.getStatus().getCode() == 200) {
	        	JSONParser parser = new JSONParser();
	        	Object parsed = parser.parse(responseMeta.getText());
	        	if(parsed instanceof JSONObject) {
	        		org.json.simple.JSONArray data = (JSONArray ) ((JSONObject)parsed).get("results");
	        		// Any search hit means the node lies under the Help folder, which alone is
	        		// enough for true.
	        		if (data.size() > 0) {
	        			return true;
	        		}
	        	}
	        }

			// Reached when the search answers with a non-200 status, a body that is not an object,
			// or no results.
			Response response = conn.call("/api/lyse/source-associated-datalistitem?nodeRef=" + URLEncoder.encode(String.valueOf(nodeRef), "UTF-8"));
			if (response.getStatus().getCode() != 200) {
				return false;
			}

			JSONParser parser = new JSONParser();
	        Object parsed = parser.parse(response.getText());
	        if(parsed instanceof JSONObject) {
	        	JSONObject data = (JSONObject ) ((JSONObject)parsed).get("data");
	        	String datalistUrl = (String) data.get("datalistUrl");
	        	// A missing or empty datalistUrl means the node is not attached to any datalist
	        	// item, so evaluation ends in false.
	        	if (datalistUrl != null && datalistUrl.length() > 0) {
					return true;
				}
			}
		}
		catch (ConnectorServiceException cse)
		{
			LOGGER.error(cse.toString());
		} catch (ParseException e) {
			LOGGER.error(e.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

}
