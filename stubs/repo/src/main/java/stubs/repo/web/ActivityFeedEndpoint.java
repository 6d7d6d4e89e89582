// Stand-in for the repository host: GET /api/activities/feed/user answers the current user's activity feed.
package stubs.repo.web;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

/** Optional s=<site> limits the feed to one site. The entries come from the activity service, newest first. */
public class ActivityFeedEndpoint implements HostEndpoint {

    private ActivityService activityService;
    private SiteService siteService;

    public void setActivityService(ActivityService activityService) {
        this.activityService = activityService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/activities/feed/user";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String site = req.getParameter("s");
        if (site != null && !siteService.hasSite(site)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + site + " does not exist");
        }
        JSONArray feed = new JSONArray();
        for (String entry : activityService.getUserFeedEntries(AuthenticationUtil.getFullyAuthenticatedUser(), site)) {
            feed.put(new JSONObject(entry));
        }
        return feed;
    }
}
