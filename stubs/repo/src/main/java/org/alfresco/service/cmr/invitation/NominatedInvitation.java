// Stand-in for the repository host: an invitation of a named person.
package org.alfresco.service.cmr.invitation;

public interface NominatedInvitation extends Invitation {

    String getInviteeEmail();
}
