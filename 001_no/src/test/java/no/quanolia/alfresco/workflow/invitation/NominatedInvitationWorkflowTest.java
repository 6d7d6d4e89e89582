package no.quanolia.alfresco.workflow.invitation;

import org.activiti.engine.RuntimeService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.invitation.Invitation;
import org.alfresco.service.cmr.invitation.InvitationService;
import org.alfresco.service.cmr.invitation.NominatedInvitation;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.extensions.webscripts.WebScriptException;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * The module's nominated invitation (activiti$activitiInvitationNominated), started by the host's
 * invitation service: the invitee is enabled and added to the site group of the role at once and the
 * process ends, so no invitation stays pending.
 */
public class NominatedInvitationWorkflowTest extends PunchWorkflowTestSupport {

    private final RuntimeService runtimeService = (RuntimeService) context.getBean("activitiRuntimeService");
    private final MutableAuthenticationService authenticationService = (MutableAuthenticationService) context.getBean("AuthenticationService");
    private final InvitationService invitationService = (InvitationService) context.getBean("InvitationService");

    @Test
    public void inviteeIsAddedAndNothingWaits() {
        createSite("SiteManager", user("manager"), "SiteContractorRep", user("rep"));
        WorkflowDefinition definition = workflowService.getDefinitionByName("activiti$activitiInvitationNominated");
        Assert.assertNotNull(definition);

        String email = user("invitee") + "@example.com";
        AuthenticationUtil.setFullyAuthenticatedUser(user("manager"));
        NominatedInvitation invitation = invitationService.inviteNominated("Balle", "Clorin", email, Invitation.ResourceType.WEB_SITE,
                site, "SiteContractorRep", "acceptUrl", "rejectUrl");
        String invitee = invitation.getInviteeUserName();
        Assert.assertNotNull(invitee);
        String processId = invitation.getInviteId().substring("activiti$".length());
        Assert.assertNull(runtimeService.createProcessInstanceQuery().processInstanceId(processId).singleResult());
        Assert.assertTrue(invitationService.listPendingInvitationsForResource(Invitation.ResourceType.WEB_SITE, site).isEmpty());
        Assert.assertTrue(authenticationService.getAuthenticationEnabled(invitee));
        Assert.assertTrue(authorityService.getContainedAuthorities(null, siteService.getSiteRoleGroup(site, "SiteContractorRep"), true)
                .contains(invitee));

        // A new account with the email of an enabled user (the site's contractor representative) is refused.
        AuthenticationUtil.runAsSystem(() -> {
            authenticationService.createAuthentication(user("rep"), "secret".toCharArray());
            return null;
        });
        try {
            invitationService.inviteNominated("Other", "Person", user("rep") + "@example.com", Invitation.ResourceType.WEB_SITE,
                    site, "SiteContractorRep", "acceptUrl", "rejectUrl");
            Assert.fail("an invitation with a taken email started");
        } catch (WebScriptException e) {
            Assert.assertEquals(400, e.getStatus());
        }
    }
}
