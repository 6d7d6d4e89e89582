// Stand-in for the repository host: invites people to sites.
package org.alfresco.service.cmr.invitation;

import java.util.List;
import java.util.Map;

public interface InvitationService {

    NominatedInvitation inviteNominated(String inviteeFirstName, String inviteeLastName, String inviteeEmail,
            Invitation.ResourceType resourceType, String resourceName, String inviteeRole, String acceptUrl,
            String rejectUrl);

    List<Invitation> listPendingInvitationsForResource(Invitation.ResourceType resourceType, String resourceName);

    void sendNominatedInvitation(String inviteId, String emailTemplateXpath, String emailSubjectKey,
            Map<String, Object> executionVariables);
}
