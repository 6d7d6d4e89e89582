// Stand-in for the repository host: user accounts (password, enabled flag) and tickets, kept in memory.
package stubs.repo.security;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.MutableAuthenticationService;

import stubs.repo.tx.Txn;
import stubs.repo.tx.TxnManager;

public class InMemoryAuthenticationService implements MutableAuthenticationService
{
    private static class Account
    {
        String password;
        boolean enabled = true;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
    private AuthenticationComponent authenticationComponent;

    public InMemoryAuthenticationService()
    {
        Account admin = new Account();
        admin.password = "admin";
        accounts.put(AuthenticationUtil.getAdminUserName(), admin);
    }

    public void setAuthenticationComponent(AuthenticationComponent authenticationComponent)
    {
        this.authenticationComponent = authenticationComponent;
    }

    /** Checks a user's password; a disabled or unknown account fails. */
    public boolean checkPassword(String userName, char[] password)
    {
        Account account = accounts.get(userName);
        return account != null && account.enabled && account.password.equals(new String(password));
    }

    @Override
    public boolean authenticationExists(String userName)
    {
        return accounts.containsKey(userName);
    }

    @Override
    public String getCurrentUserName()
    {
        return authenticationComponent.getCurrentUserName();
    }

    @Override
    public void clearCurrentSecurityContext()
    {
        authenticationComponent.clearCurrentSecurityContext();
    }

    @Override
    public String getCurrentTicket()
    {
        String userName = getCurrentUserName();
        if (userName == null)
        {
            throw new IllegalStateException("No user is authenticated");
        }
        String ticket = tickets.get(userName);
        if (ticket == null)
        {
            ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
            tickets.put(userName, ticket);
        }
        return ticket;
    }

    /** The user a ticket was issued to, or null. */
    public String getUserForTicket(String ticket)
    {
        for (Map.Entry<String, String> entry : tickets.entrySet())
        {
            if (entry.getValue().equals(ticket))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void createAuthentication(String userName, char[] password)
    {
        if (accounts.containsKey(userName))
        {
            throw new IllegalArgumentException("User already exists: " + userName);
        }
        Account account = new Account();
        // This stub keeps the password as plain text and compares it that way in checkPassword,
        // unlike the repository, which stores only a hash of it.
        account.password = new String(password);
        accounts.put(userName, account);
        // The account goes with the transaction that made it, if that rolls back.
        Txn txn = TxnManager.getCurrent();
        if (txn != null)
        {
            txn.recordUndo(account, () -> accounts.remove(userName, account));
        }
    }

    @Override
    public void setAuthentication(String userName, char[] password)
    {
        getAccount(userName).password = new String(password);
    }

    @Override
    public void deleteAuthentication(String userName)
    {
        getAccount(userName);
        accounts.remove(userName);
        tickets.remove(userName);
    }

    @Override
    public boolean getAuthenticationEnabled(String userName)
    {
        Account account = accounts.get(userName);
        return account != null && account.enabled;
    }

    @Override
    public void setAuthenticationEnabled(String userName, boolean enabled)
    {
        getAccount(userName).enabled = enabled;
    }

    private Account getAccount(String userName)
    {
        Account account = accounts.get(userName);
        if (account == null)
        {
            throw new IllegalArgumentException("No such user: " + userName);
        }
        return account;
    }
}
