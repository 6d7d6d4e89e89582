// Stand-in for the web-UI host: reads the user of a request from the repository (GET /api/people/{user}?groups=true).
package stubs.share;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.webscripts.connector.ConnectorService;
import org.springframework.extensions.webscripts.connector.Response;
import org.springframework.extensions.webscripts.connector.User;

public final class ShareUsers
{
    private ShareUsers()
    {
    }

    /**
     * The user with the admin flag ("capabilities.isAdmin") and the groups ("groups[].itemName") the
     * repository gives.
     */
    public static User load(ConnectorService connectorService, ShareSession session) throws ConnectorServiceException
    {
        String userId = session.getUserId();
        Response response = connectorService.getConnector("alfresco", userId, session)
                .call("/api/people/" + URLEncoder.encode(userId, StandardCharsets.UTF_8) + "?groups=true");
        if (response.getStatus().getCode() != 200)
        {
            throw new ConnectorServiceException("Cannot read user " + userId + ": status " + response.getStatus().getCode());
        }
        JSONObject person = new JSONObject(response.getText());
        JSONObject capabilities = person.optJSONObject("capabilities");
        boolean admin = capabilities != null && capabilities.optBoolean("isAdmin");
        List<String> groups = new ArrayList<String>();
        JSONArray groupArray = person.optJSONArray("groups");
        if (groupArray != null)
        {
            for (int i = 0; i < groupArray.length(); i++)
            {
                groups.add(groupArray.getJSONObject(i).getString("itemName"));
            }
        }
        // Only the id, the admin flag and the group names are kept, whereas the web framework's
        // user factory also fills the names, email and other profile properties from the same
        // reply.
        return new User(userId, admin, groups);
    }
}
