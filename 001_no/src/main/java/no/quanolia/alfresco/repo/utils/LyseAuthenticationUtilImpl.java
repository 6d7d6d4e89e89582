/*
 * Implements the authentication wrapper as a lazily created singleton whose methods each delegate
 * straight to the matching static AuthenticationUtil call.
 */
package no.quanolia.alfresco.repo.utils;

import org.alfresco.repo.security.authentication.AuthenticationUtil;

/**
 * This Implementation of the Wrapper LyseAuthenticationUtil Interfaces all calls to the
 * Alfresco AuthenticationUtil
 * 
 * 
 */
public class LyseAuthenticationUtilImpl implements LyseAuthenticationUtil {

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static LyseAuthenticationUtilImpl instance = null;

    private LyseAuthenticationUtilImpl() {
    }

    public static LyseAuthenticationUtil getInstance() {
        if (instance == null) {
            instance = new LyseAuthenticationUtilImpl();
        }

        return instance;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R> R runAs(AuthenticationUtil.RunAsWork<R> runAsWork, String username) {
        // The cast only adapts the delegated result to R; the work runs under the given user's
        // identity for its duration.
        return (R) AuthenticationUtil.runAs(runAsWork, username);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R> R runAsSystem(AuthenticationUtil.RunAsWork<R> runAsWork) {
        return (R) AuthenticationUtil.runAsSystem(runAsWork);
    }

    @Override
    public String getFullyAuthenticatedUser() {
        return AuthenticationUtil.getFullyAuthenticatedUser();
    }

    @Override
    public boolean isRunAsUserTheSystemUser() {
        return AuthenticationUtil.isRunAsUserTheSystemUser();
    }

}
