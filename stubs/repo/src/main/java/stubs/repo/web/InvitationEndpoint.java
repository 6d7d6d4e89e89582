// Stand-in for the repository host: POST /api/sites/{site}/invitations sends a nominated invitation to a site.
package stubs.repo.web;

import org.alfresco.service.cmr.invitation.Invitation;
import org.alfresco.service.cmr.invitation.InvitationService;
import org.alfresco.service.cmr.invitation.NominatedInvitation;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Body: {invitationType: NOMINATED, inviteeEmail, inviteeFirstName, inviteeLastName, inviteeRoleName,
 * acceptURL, rejectURL}. The invitee is named by the email; the answer (201) is the invitation.
 */
public class InvitationEndpoint implements HostEndpoint {

    private InvitationService invitationService;
    private SiteService siteService;

    public void setInvitationService(InvitationService invitationService) {
        this.invitationService = invitationService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/sites/{site}/invitations";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String site = req.getServiceMatch().getTemplateVars().get("site");
        if (!siteService.hasSite(site)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + site + " does not exist");
        }
        JSONObject json = new JSONObject(req.getContent().getContent());
        // Only NOMINATED invitations are accepted here, unlike the repository's site invitations
        // API, which also serves MODERATED ones.
        if (!"NOMINATED".equals(json.optString("invitationType"))) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Only NOMINATED invitations are served");
        }
        NominatedInvitation invitation = invitationService.inviteNominated(json.getString("inviteeFirstName"),
                json.getString("inviteeLastName"), json.getString("inviteeEmail"), Invitation.ResourceType.WEB_SITE, site,
                json.getString("inviteeRoleName"), json.optString("acceptURL"), json.optString("rejectURL"));
        status.setCode(201);
        JSONObject data = new JSONObject();
        data.put("inviteId", invitation.getInviteId());
        data.put("invitationType", "NOMINATED");
        data.put("resourceName", invitation.getResourceName());
        data.put("inviteeUserName", invitation.getInviteeUserName());
        data.put("roleName", invitation.getRoleName());
        return new JSONObject().put("data", data);
    }
}
