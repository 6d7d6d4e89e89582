// Stand-in for the repository host: the fully-authenticated and run-as user of the current thread.
package org.alfresco.repo.security.authentication;

public class AuthenticationUtil
{
    public static final String SYSTEM_USER_NAME = "System";

    /**
     * Fixed here; in Alfresco the admin user name comes from configuration and only defaults to
     * admin.
     */
    private static final String ADMIN_USER_NAME = "admin";

    private static final ThreadLocal<String> fullyAuthenticatedUser = new ThreadLocal<String>();
    private static final ThreadLocal<String> runAsUser = new ThreadLocal<String>();

    public interface RunAsWork<Result>
    {
        Result doWork() throws Exception;
    }

    public static <R> R runAs(RunAsWork<R> work, String uid)
    {
        String originalFull = fullyAuthenticatedUser.get();
        String originalRunAs = runAsUser.get();
        try
        {
            if (originalFull == null)
            {
                fullyAuthenticatedUser.set(uid);
            }
            runAsUser.set(uid);
            return work.doWork();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error during run as.", e);
        }
        finally
        {
            fullyAuthenticatedUser.set(originalFull);
            runAsUser.set(originalRunAs);
        }
    }

    public static <R> R runAsSystem(RunAsWork<R> work)
    {
        return runAs(work, SYSTEM_USER_NAME);
    }

    public static void setFullyAuthenticatedUser(String userName)
    {
        fullyAuthenticatedUser.set(userName);
        runAsUser.set(userName);
    }

    public static void setAdminUserAsFullyAuthenticatedUser()
    {
        setFullyAuthenticatedUser(ADMIN_USER_NAME);
    }

    public static void setRunAsUser(String userName)
    {
        runAsUser.set(userName);
    }

    public static String getFullyAuthenticatedUser()
    {
        return fullyAuthenticatedUser.get();
    }

    public static String getRunAsUser()
    {
        return runAsUser.get();
    }

    public static boolean isRunAsUserTheSystemUser()
    {
        return SYSTEM_USER_NAME.equals(runAsUser.get());
    }

    public static String getAdminUserName()
    {
        return ADMIN_USER_NAME;
    }

    public static String getSystemUserName()
    {
        return SYSTEM_USER_NAME;
    }

    public static void clearCurrentSecurityContext()
    {
        fullyAuthenticatedUser.remove();
        runAsUser.remove();
    }
}
