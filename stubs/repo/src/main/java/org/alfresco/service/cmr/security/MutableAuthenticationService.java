// Stand-in for the repository host: the authentication service that can create and change accounts.
package org.alfresco.service.cmr.security;

public interface MutableAuthenticationService extends AuthenticationService
{
    void createAuthentication(String userName, char[] password);

    void setAuthentication(String userName, char[] password);

    void deleteAuthentication(String userName);

    boolean getAuthenticationEnabled(String userName);

    void setAuthenticationEnabled(String userName, boolean enabled);
}
