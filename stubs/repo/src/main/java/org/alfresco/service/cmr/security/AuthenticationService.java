// Stand-in for the repository host: the authentication service.
package org.alfresco.service.cmr.security;

public interface AuthenticationService
{
    boolean authenticationExists(String userName);

    String getCurrentUserName();

    void clearCurrentSecurityContext();

    String getCurrentTicket();
}
