// Stand-in for the repository host: POST /api/sites creates a site as the calling user.
package stubs.repo.web;

import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class CreateSiteEndpoint implements HostEndpoint {

    private SiteService siteService;
    private NamespaceService namespaceService;

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/sites";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        JSONObject json = new JSONObject(req.getContent().getContent());
        String shortName = json.optString("shortName", "");
        if (shortName.isEmpty()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "shortName is required");
        }
        if (siteService.hasSite(shortName)) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Site " + shortName + " exists already");
        }
        SiteVisibility visibility = SiteVisibility.valueOf(json.optString("visibility", "PUBLIC").toUpperCase());
        SiteInfo site = siteService.createSite(json.optString("sitePreset", "site-dashboard"), shortName,
                json.optString("title", shortName), json.optString("description", ""), visibility,
                json.has("type") ? QName.createQName(json.getString("type"), namespaceService) : SiteModel.TYPE_SITE);
        JSONObject answer = new JSONObject();
        answer.put("shortName", site.getShortName());
        answer.put("title", site.getTitle());
        answer.put("sitePreset", site.getSitePreset());
        answer.put("visibility", visibility.name());
        answer.put("node", site.getNodeRef().toString());
        return answer;
    }
}
