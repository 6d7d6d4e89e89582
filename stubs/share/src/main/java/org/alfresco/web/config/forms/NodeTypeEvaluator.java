// Stand-in for the web-UI host: applies when the node (a nodeRef) has the condition's type or aspect.
package org.alfresco.web.config.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.extensions.surf.exception.ConnectorServiceException;

public class NodeTypeEvaluator extends ServiceBasedEvaluator
{
    private static final Log LOG = LogFactory.getLog(NodeTypeEvaluator.class);
    private static final Pattern NODE_REF_PATTERN = Pattern.compile("[^:/]+://[^/]+/.+");

    @Override
    protected Log getLogger()
    {
        return LOG;
    }

    /**
     * Reads the node's metadata from the repository and checks it against the condition.
     */
    public boolean applies(Object obj, String condition)
    {
        if (obj instanceof String && NODE_REF_PATTERN.matcher((String) obj).matches())
        {
            try
            {
                String json = callService("/api/metadata?nodeRef=" + URLEncoder.encode((String) obj, StandardCharsets.UTF_8)
                        + "&shortQNames=true");
                if (json != null)
                {
                    return checkJsonAgainstCondition(condition, json);
                }
            }
            catch (ConnectorServiceException e)
            {
                if (getLogger().isWarnEnabled()) getLogger().warn("Failed to connect to metadata service.", e);
            }
        }
        return false;
    }

    /**
     * True when the metadata's "type" equals the condition or its "aspects" hold it.
     */
    protected boolean checkJsonAgainstCondition(String condition, String jsonResponseString)
    {
        try
        {
            JSONObject json = new JSONObject(jsonResponseString);
            if (condition.equals(json.optString("type")))
            {
                return true;
            }
            JSONArray aspects = json.optJSONArray("aspects");
            if (aspects != null)
            {
                for (int i = 0; i < aspects.length(); i++)
                {
                    if (condition.equals(aspects.getString(i)))
                    {
                        return true;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            if (getLogger().isWarnEnabled()) getLogger().warn("Failed to read metadata service response: " + e.getMessage());
        }
        return false;
    }
}
