/*
 * Shows a sub-component only when the requested node is attached to a data list item whose source
 * type contains "civilQualityControl". The node reference comes from the URI tokens or, if missing
 * there, the request parameters. It is sent to the repository's source-associated data list item
 * web script over the user's "alfresco" connector, and "data.sourceType" in the JSON reply is
 * tested. A non-200 reply, a non-object reply, or a caught connector or parse error gives false.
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

public class IsDatalistAttachmentOfTypeQcSubComponentEvaluator extends DefaultSubComponentEvaluator
{
	private static final Logger logger = Logger.getLogger(IsDatalistAttachmentOfTypeQcSubComponentEvaluator.class);

	public boolean evaluate(RequestContext context, Map<String, String> params)
	{
		// Use tokens if they exist and
		// resort to request parameters
		// if not
		Map<String, String>uriTokens = context.getUriTokens();
		String nodeRef = uriTokens.get("nodeRef");
		if (nodeRef == null)
		{
			// Used only when no URI token named nodeRef is present.
			nodeRef = context.getParameter("nodeRef");
		}

		try
		{
			// Retrieve a connector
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

					// Substring match, so "lysedl:civilQualityControl" qualifies. The null test
					// must precede contains to avoid an exception.
					if (sourceType != null && sourceType.length() > 0 && sourceType.contains("civilQualityControl"))
					{
						return true;
					}
				}
			}

			return false;
		}
		catch (ConnectorServiceException cse)
		{
			// Logs the failure text; the result is false, so the component is hidden.
			logger.error(cse.toString());
			return false;
		}
		catch (ParseException e)
		{
			logger.error(e.toString());
			return false;
		}
	}

}
