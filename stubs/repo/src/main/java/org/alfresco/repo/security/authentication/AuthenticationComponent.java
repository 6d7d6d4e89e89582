// Stand-in for the repository host: sets and reads the user of the current thread.
package org.alfresco.repo.security.authentication;

public interface AuthenticationComponent
{
    void setCurrentUser(String userName);

    String getCurrentUserName();

    void setSystemUserAsCurrentUser();

    void clearCurrentSecurityContext();
}
