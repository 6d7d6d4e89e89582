// Stand-in for the web-UI host: helpers evaluators use for the current site and the user's groups.
package org.alfresco.web.extensibility;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.ServletUtil;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.webscripts.connector.Response;

public class SlingshotEvaluatorUtil
{
    /**
     * True when the user is in one of the groups, or in all of them when memberOfAllGroups.
     */
    public boolean isMemberOfGroups(RequestContext context, List<String> groups, boolean memberOfAllGroups)
    {
        List<String> userGroups = context.getUser() != null ? context.getUser().getGroups() : null;
        if (userGroups == null)
        {
            return false;
        }
        for (String group : groups)
        {
            boolean member = userGroups.contains(group);
            if (member && !memberOfAllGroups)
            {
                return true;
            }
            if (!member && memberOfAllGroups)
            {
                return false;
            }
        }
        return memberOfAllGroups && !groups.isEmpty();
    }

    /** The site of the request: its "site" URI token, else its "site" parameter. */
    public String getSite(RequestContext context)
    {
        String site = context.getUriTokens().get("site");
        return site != null ? site : context.getParameter("site");
    }

    /** The site's preset, as the repository holds it; null when the site cannot be read. */
    public String getSitePreset(RequestContext context, String siteId)
    {
        try
        {
            Response response = context.getServiceRegistry().getConnectorService()
                    .getConnector("alfresco", context.getUserId(), ServletUtil.getSession())
                    .call("/api/sites/" + URLEncoder.encode(siteId, StandardCharsets.UTF_8));
            if (response.getStatus().getCode() == 200)
            {
                JSONObject site = (JSONObject) new JSONParser().parse(response.getText());
                return (String) site.get("sitePreset");
            }
        }
        catch (ConnectorServiceException | ParseException e)
        {
            throw new IllegalStateException("Cannot read site " + siteId, e);
        }
        return null;
    }
}
