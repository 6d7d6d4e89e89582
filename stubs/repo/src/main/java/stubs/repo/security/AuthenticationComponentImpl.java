// Stand-in for the repository host: sets the user of the current thread through AuthenticationUtil.
package stubs.repo.security;

import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;

public class AuthenticationComponentImpl implements AuthenticationComponent
{
    @Override
    public void setCurrentUser(String userName)
    {
        if (userName == null)
        {
            throw new IllegalArgumentException("User name is null");
        }
        AuthenticationUtil.setFullyAuthenticatedUser(userName);
    }

    @Override
    public String getCurrentUserName()
    {
        return AuthenticationUtil.getRunAsUser();
    }

    @Override
    public void setSystemUserAsCurrentUser()
    {
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getSystemUserName());
    }

    @Override
    public void clearCurrentSecurityContext()
    {
        AuthenticationUtil.clearCurrentSecurityContext();
    }
}
