/*
 * Lets callers run work as a named user or as the system user, and read the fully authenticated
 * user or whether the run-as user is the system, through an instance rather than static calls.
 */
package no.quanolia.alfresco.repo.utils;

import org.alfresco.repo.security.authentication.AuthenticationUtil;

/**
 * Wrapper for the static AuthenticationUtil class
 * 
 * 
 */
public interface LyseAuthenticationUtil {

    public <R> R runAs(AuthenticationUtil.RunAsWork<R> runAsWork, String username);

    public <R> R runAsSystem(AuthenticationUtil.RunAsWork<R> runAsWork);

    public String getFullyAuthenticatedUser();

    public boolean isRunAsUserTheSystemUser();

}
