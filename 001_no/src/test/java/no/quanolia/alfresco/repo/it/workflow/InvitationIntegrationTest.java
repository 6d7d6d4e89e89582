package no.quanolia.alfresco.repo.it.workflow;

import java.util.List;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.invitation.Invitation;
import org.alfresco.service.cmr.invitation.InvitationService;
import org.alfresco.service.cmr.invitation.NominatedInvitation;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.extensions.webscripts.GUID;
import org.springframework.web.context.ContextLoader;

@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class InvitationIntegrationTest extends AbstractLyseRepoIntegrationTest {

    private static SiteInfo siteInfo;

    protected InvitationService invitationService = (InvitationService) ContextLoader.getCurrentWebApplicationContext().getBean(
            "InvitationService", InvitationService.class);

    /**
     * Create a site to play with
     */
    @Before
    public void beforeClassSetup() {
        // Authenticate as admin so we have permission to do stuff
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        siteInfo = createSite("contractor-project", "epc" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT,
                null);
        Assert.assertNotNull(siteInfo);

    }

    /**
     * "inviteNominated" doesn't have much of a trigger mechanism unless the invitee actually goes to the url that is set in the
     * invitation, all test does is create an invitation, wich puts it in "pending" state
     */
    @Test
    public void testInvite() {
        Assert.assertNotNull(invitationService);

        // A random address so each run nominates a new invitee.
        String randomEmail = GUID.generate() + "@testmail.example";
        NominatedInvitation invitation = invitationService.inviteNominated("Balle", "Clorin", randomEmail,
                Invitation.ResourceType.WEB_SITE, siteInfo.getShortName(), "SiteContractorRep", "acceptUrl", "rejectUrl");
        Assert.assertNotNull(invitation);

        String inviteeUserName = invitation.getInviteeUserName();
        Assert.assertNotNull(inviteeUserName);

        List<Invitation> pendingInvitations = invitationService.listPendingInvitationsForResource(Invitation.ResourceType.WEB_SITE,
                siteInfo.getShortName());

        Assert.assertNotNull(pendingInvitations);

        // No invitation is listed as pending for the site
        Assert.assertEquals(0, pendingInvitations.size());

    }

}
