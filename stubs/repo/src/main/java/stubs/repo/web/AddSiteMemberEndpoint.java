// Stand-in for the repository host: POST /api/sites/{site}/memberships gives a person or group a role in a site.
package stubs.repo.web;

import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class AddSiteMemberEndpoint implements HostEndpoint {

    private SiteService siteService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/sites/{site}/memberships";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String site = req.getServiceMatch().getTemplateVars().get("site");
        if (!siteService.hasSite(site)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + site + " does not exist");
        }
        JSONObject json = new JSONObject(req.getContent().getContent());
        String role = json.optString("role", "");
        String authority;
        if (json.has("person")) {
            authority = json.getJSONObject("person").getString("userName");
        } else if (json.has("group")) {
            authority = json.getJSONObject("group").getString("fullName");
        } else {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "person or group is required");
        }
        if (role.isEmpty()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "role is required");
        }
        siteService.setMembership(site, authority, role);
        JSONObject answer = new JSONObject();
        answer.put("role", role);
        answer.put("authority", authority);
        return answer;
    }
}
