// Stand-in for the repository host: GET /api/sites/{shortName} answers a site's short name, title, preset and visibility.
package stubs.repo.web;

import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class SiteEndpoint implements HostEndpoint {

    private SiteService siteService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/sites/{shortName}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String shortName = req.getServiceMatch().getTemplateVars().get("shortName");
        SiteInfo site = siteService.getSite(shortName);
        if (site == null) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + shortName + " does not exist");
        }
        // This stub answers only these six fields, while Alfresco's site script returns more, such
        // as the site's url and its site managers.
        JSONObject answer = new JSONObject();
        answer.put("shortName", site.getShortName());
        answer.put("title", site.getTitle());
        answer.put("description", site.getDescription());
        answer.put("sitePreset", site.getSitePreset());
        answer.put("visibility", site.getVisibility().name());
        answer.put("node", site.getNodeRef().toString());
        return answer;
    }
}
