/*
 * Decides whether a create-content action applies. It first matches the item against the first
 * condition token, then resolves the site of the "destination" node through a repository web
 * script. It then asks the Slingshot evaluator utility whether the current user belongs to the
 * listed site groups. Both the type match and the destination parameter are needed before any
 * remote call, and a service or parse failure yields false.
 */
package no.quanolia.alfresco.web.config.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.alfresco.web.config.forms.ServiceBasedEvaluator;
import org.alfresco.web.extensibility.SlingshotEvaluatorUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.web.context.ContextLoader;

/**
 * This is is a special evaluator for Create Content Actions. It's usefull when you want to check users group inside a create contents custom action.
 * The site is looked up from the "destination" request parameter.
 * 
 * Evaluates if the first token of the condition is equal to type of item and user is member of site group(s). Multiple groups can be specified, separated by '|'.
 * 
 * Example condition:
 * 
 * lyse:dataset,groups=siteGroupName|otherSiteGroupName
 */

public class GroupMemberModelTypeEvaluator extends ServiceBasedEvaluator
{

    private static final String EVALUATOR_UTIL_BEAN_ID = "slingshot.evaluator.utility";
    private final static Log LOG = LogFactory.getLog(GroupMemberModelTypeEvaluator.class);
    /**
     * Prefix that marks the condition token carrying the '|'-separated group names; it is matched
     * case-sensitively and without trimming.
     */
    private static final String GROUPS_CONDITION = "groups=";

    @Override
    protected Log getLogger()
    {
        return LOG;
    }

    public boolean applies(Object obj, String condition)
    {
        boolean applies = false;
        String nodeRef = null;

        // Without a Surf request context there are no request parameters to read, so the evaluator
        // cannot apply.
        RequestContext context = ThreadLocalRequestContext.getRequestContext();
        if (context == null)
        {
            return false;
        }

        StringTokenizer st = new StringTokenizer(condition, ",");
        if (st.hasMoreTokens())
        {
            String type = st.nextToken();
            // The first token is compared with obj as a whole string, and the destination
            // parameter must also be present because it names the node whose site is resolved.
            if (type.equals(obj) && context.hasParameter("destination"))
            {
                nodeRef = context.getParameter("destination");
                applies = true;
            }
        }

        if (applies && nodeRef != null)
        {
            try
            {
                String jsonResponseString = callService("/api/lyse/" + nodeRef.replace("://", "/") + "/site-shortname");
                JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));
                String site = json.getString("shortName");
                if (LOG.isTraceEnabled())
                    LOG.trace("Current site: " + site);
                if (site != null && site.length() > 0)
                {
                    // Built only after the site is known, since every group name embeds the site
                    // short name.
                    List<String> groups = getGroups(condition, site);
                    if (LOG.isTraceEnabled())
                    {
                        LOG.trace("Checking group " + groups);
                    }

                    SlingshotEvaluatorUtil evaluatorUtil = (SlingshotEvaluatorUtil) ContextLoader.getCurrentWebApplicationContext().getBean(
                            EVALUATOR_UTIL_BEAN_ID);
                    // Stores the resolved site under "site" in the request parameters of the same
                    // context that is handed to the membership check.
                    context.getParameters().put("site", site);
                    applies = evaluatorUtil.isMemberOfGroups(context, groups, false);
                }
                else
                {
                    LOG.warn("Could not find out which site we are in!");
                    applies = false;
                }
            }
            catch (ConnectorServiceException | JSONException e)
            {
                // On a service or parse failure the evaluator does not apply.
                LOG.error(e);
                applies = false;
            }
        }

        return applies;
    }

    /**
     * Collects authority names from every token starting with groups=, so several such tokens add
     * up; e.g. condition "x:doc,groups=editors|owners" with site "proj" gives
     * [GROUP_site_proj_editors, GROUP_site_proj_owners], and a condition without such a token
     * gives an empty list.
     */
    private List<String> getGroups(String condition, String siteName)
    {
        List<String> result = new ArrayList<String>();
        String[] values = condition.split(",");
        for (String value : values)
        {
            if (value.startsWith(GROUPS_CONDITION))
            {
                String[] groupNames = value.substring(GROUPS_CONDITION.length()).split("\\|");
                for (String groupName : groupNames)
                {
                    result.add(String.format("GROUP_site_%s_%s", siteName, groupName));
                }
            }
        }
        return result;
    }
}
