// Stand-in for the repository host: an invitation to a resource.
package org.alfresco.service.cmr.invitation;

public interface Invitation {

    enum ResourceType {
        WEB_SITE
    }

    String getInviteId();

    ResourceType getResourceType();

    String getResourceName();

    String getInviteeUserName();

    String getRoleName();
}
