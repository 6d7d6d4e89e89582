// Stand-in for the repository host: runs work in a tenant; only the default domain exists.
package org.alfresco.repo.tenant;

import org.alfresco.repo.security.authentication.AuthenticationUtil;

public class TenantUtil
{
    private static final String DEFAULT_DOMAIN = "";

    public interface TenantRunAsWork<Result>
    {
        Result doWork() throws Exception;
    }

    public static <R> R runAsTenant(final TenantRunAsWork<R> work, String tenantDomain)
    {
        checkDomain(tenantDomain);
        String user = AuthenticationUtil.getRunAsUser();
        if (user == null)
        {
            user = AuthenticationUtil.getSystemUserName();
        }
        return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<R>()
        {
            public R doWork() throws Exception
            {
                return work.doWork();
            }
        }, user);
    }

    public static <R> R runAsDefaultTenant(TenantRunAsWork<R> work)
    {
        return runAsTenant(work, DEFAULT_DOMAIN);
    }

    public static <R> R runAsSystemTenant(final TenantRunAsWork<R> work, String tenantDomain)
    {
        checkDomain(tenantDomain);
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<R>()
        {
            public R doWork() throws Exception
            {
                return work.doWork();
            }
        });
    }

    /**
     * Always the default domain in this stub, whereas Alfresco answers the domain of the current
     * thread's user.
     */
    public static String getCurrentDomain()
    {
        return DEFAULT_DOMAIN;
    }

    private static void checkDomain(String tenantDomain)
    {
        // Only the default domain, or null, is accepted here; Alfresco runs the work in the domain
        // of any existing tenant.
        if (tenantDomain != null && !DEFAULT_DOMAIN.equals(tenantDomain))
        {
            throw new IllegalArgumentException("Unknown tenant domain: " + tenantDomain);
        }
    }
}
