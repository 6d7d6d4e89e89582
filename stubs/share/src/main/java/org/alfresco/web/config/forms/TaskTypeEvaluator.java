// Stand-in for the web-UI host: applies when the task (a task id) is of the condition's type.
package org.alfresco.web.config.forms;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.extensions.surf.exception.ConnectorServiceException;

public class TaskTypeEvaluator extends ServiceBasedEvaluator
{
    private static final Log LOG = LogFactory.getLog(TaskTypeEvaluator.class);

    /** A workflow task id: engine name, '$', engine task id (e.g. activiti$1234). */
    protected Pattern taskIdPattern = Pattern.compile("[^$]+\\$.+");

    @Override
    protected Log getLogger()
    {
        return LOG;
    }

    /**
     * Reads the task from the repository and compares its type (data.definition.type.name).
     */
    public boolean applies(Object obj, String condition)
    {
        if (obj instanceof String && taskIdPattern.matcher((String) obj).matches())
        {
            try
            {
                String json = callService("/api/task-instances/" + obj);
                if (json != null)
                {
                    JSONObject task = new JSONObject(json).getJSONObject("data");
                    return condition.equals(task.getJSONObject("definition").getJSONObject("type").getString("name"));
                }
            }
            catch (ConnectorServiceException e)
            {
                if (getLogger().isWarnEnabled()) getLogger().warn("Failed to connect to task instances service.", e);
            }
            catch (JSONException e)
            {
                if (getLogger().isWarnEnabled()) getLogger().warn("Failed to find task type for '" + obj + "': " + e.getMessage());
            }
        }
        return false;
    }
}
