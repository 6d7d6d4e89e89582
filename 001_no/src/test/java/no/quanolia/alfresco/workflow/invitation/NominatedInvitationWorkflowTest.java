/*
 * Sends a nominated invitation as the site manager and checks the result right away. The process
 * instance must already be gone, no invitation may be pending for the site, the invitee's account
 * must be enabled, and the invitee must be a direct member of the contractor-representative role
 * group. A second invitation, sent to the email of a user who has just been given a login, must be
 * refused with status 400. Both invitations go through the invite helper, which posts the same
 * form and varies only the email.
 */
package no.quanolia.alfresco.workflow.invitation;

import static no.quanolia.alfresco.repo.HostTestSupport.post;

import org.activiti.engine.RuntimeService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.invitation.Invitation;
import org.alfresco.service.cmr.invitation.InvitationService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * The module's nominated invitation (activiti$activitiInvitationNominated), sent through the host's
 * invitations endpoint: the invitee is enabled and added to the site group of the role at once and the
 * process ends, so no invitation stays pending.
 */
public class NominatedInvitationWorkflowTest extends PunchWorkflowTestSupport {

    /**
     * The three services are looked up as beans from the shared test context when the instance is
     * created.
     */
    private final RuntimeService runtimeService = (RuntimeService) context.getBean("activitiRuntimeService");
    private final MutableAuthenticationService authenticationService = (MutableAuthenticationService) context.getBean("AuthenticationService");
    private final InvitationService invitationService = (InvitationService) context.getBean("InvitationService");

    @Test
    public void inviteeIsAddedAndNothingWaits() {
        createSite("SiteManager", user("manager"), "SiteContractorRep", user("rep"));
        WorkflowDefinition definition = workflowService.getDefinitionByName("activiti$activitiInvitationNominated");
        Assert.assertNotNull(definition);

        String email = user("invitee") + "@example.com";
        // The status must be 201, and the invitation fields are read from the response's data
        // object.
        JSONObject invitation = invite(email).expect(201).json().getJSONObject("data");
        // The user name is read back from the response because the request leaves it empty, so the
        // server picks it.
        String invitee = invitation.getString("inviteeUserName");
        // The invite id carries the "activiti$" engine prefix. Stripping it gives the engine's
        // process id, for example "activiti$42" becomes "42".
        String processId = invitation.getString("inviteId").substring("activiti$".length());
        // A null single result means no running process instance has that id, so the invitation
        // process has already ended.
        Assert.assertNull(runtimeService.createProcessInstanceQuery().processInstanceId(processId).singleResult());
        Assert.assertTrue(invitationService.listPendingInvitationsForResource(Invitation.ResourceType.WEB_SITE, site).isEmpty());
        Assert.assertTrue(authenticationService.getAuthenticationEnabled(invitee));
        // The null type matches authorities of every type, and true limits the search to immediate
        // members, so the invitee must be a direct member of the role group.
        Assert.assertTrue(authorityService.getContainedAuthorities(null, siteService.getSiteRoleGroup(site, "SiteContractorRep"), true)
                .contains(invitee));

        // A new account with the email of an enabled user (the site's contractor representative) is refused.
        AuthenticationUtil.runAsSystem(() -> {
            // The call runs as system so the rep gets a login, which makes the rep an enabled user
            // before the second invitation.
            authenticationService.createAuthentication(user("rep"), "secret".toCharArray());
            return null;
        });
        invite(user("rep") + "@example.com").expect(400);
    }

    /**
     * Builds a nominated invitation for the SiteContractorRep role with fixed names and
     * accept/reject pages, and returns the result unchecked so each caller can assert its own
     * status.
     */
    private HostTestSupport.Result invite(String email) {
        JSONObject json = new JSONObject().put("invitationType", "NOMINATED").put("inviteeEmail", email).put("inviteeFirstName", "Balle")
                .put("inviteeLastName", "Clorin").put("inviteeUserName", "").put("inviteeRoleName", "SiteContractorRep")
                .put("acceptURL", "page/accept-invite").put("rejectURL", "page/reject-invite");
        // Posted as the site manager to the site's invitations endpoint.
        return post(user("manager"), "/api/sites/" + site + "/invitations", json);
    }
}
