// Stand-in for the repository host: DELETE /api/sites/{site} deletes a site with its groups.
package stubs.repo.web;

import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class DeleteSiteEndpoint implements HostEndpoint {

    private SiteService siteService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public String getMethod() {
        return "DELETE";
    }

    public String getUrl() {
        return "/api/sites/{site}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String site = req.getServiceMatch().getTemplateVars().get("site");
        if (!siteService.hasSite(site)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + site + " does not exist");
        }
        siteService.deleteSite(site);
        return new JSONObject();
    }
}
