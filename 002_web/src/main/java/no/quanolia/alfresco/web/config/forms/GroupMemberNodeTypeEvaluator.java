/*
 * Node-form variant of the site-group check. When the request's itemKind is "node", the base node
 * type evaluator tests the item against the first condition token. Only if that matches is the
 * site of itemId resolved and the user's membership in the "groups=" site groups checked. Any
 * other item kind, a type mismatch, or a service or parse failure yields false.
 */
package no.quanolia.alfresco.web.config.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.alfresco.web.config.forms.NodeTypeEvaluator;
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

public class GroupMemberNodeTypeEvaluator extends NodeTypeEvaluator
{
	private static final String EVALUATOR_UTIL_BEAN_ID = "slingshot.evaluator.utility";
	private final static Log LOG = LogFactory.getLog(GroupMemberNodeTypeEvaluator.class);
	private static final String GROUPS_CONDITION = "groups=";

	@Override
	protected Log getLogger()
	{
		return LOG;
	}

	@Override
	public boolean applies(Object obj, String condition)
	{
		boolean applies = false;
		String nodeRef = null;

		RequestContext context = ThreadLocalRequestContext.getRequestContext();
		if (context == null)
		{
			return false;
		}

		StringTokenizer st = new StringTokenizer(condition, ",");
		if (st.hasMoreTokens())
		{
			String type = st.nextToken();
			// itemId is read only for node forms, so for other kinds nodeRef stays null and the
			// site lookup is skipped.
			if ("node".equals(context.getParameter("itemKind")))
			{
				nodeRef = context.getParameter("itemId");
				// Passes only the type token to the base class, so the groups= part never reaches
				// its type matching.
				applies = super.applies(obj, type);
			}
		}

		if (applies && nodeRef != null)
		{
            try
            {
            	// Same site-shortname lookup as for create-content actions, with "://" turned into
            	// "/" to form the path segments.
            	String jsonResponseString = callService("/api/lyse/" + nodeRef.replace("://", "/") + "/site-shortname");
                JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));
				String site = json.getString("shortName");
				if (LOG.isTraceEnabled()) LOG.trace("Current site: " + site);
                if (site != null && site.length() > 0)
                {
            		// Each group name becomes GROUP_site_<site>_<name>.
            		List<String> groups = getGroups(condition, site);
                    if (LOG.isTraceEnabled()) { LOG.trace("Checking group " + groups); }
                    
    				SlingshotEvaluatorUtil evaluatorUtil = (SlingshotEvaluatorUtil) ContextLoader.getCurrentWebApplicationContext().getBean(EVALUATOR_UTIL_BEAN_ID);
    				// The membership check receives this context with the resolved site stored
    				// under "site".
    				context.getParameters().put("site", site);
    				applies = evaluatorUtil.isMemberOfGroups(context, groups, false);
                } else {
                	LOG.warn("Could not find out which site we are in!");
        			applies = false;
                }
            }
            catch (ConnectorServiceException | JSONException e)
            {
            	// On a service or parse failure the form does not apply.
            	LOG.error(e);
            	applies = false;
            }
		}

		return applies;
	}

	/**
	 * Splits on ',' and then on '|', so "groups=a|b" for site "s" yields GROUP_site_s_a and
	 * GROUP_site_s_b; tokens not starting with groups= are skipped.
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
