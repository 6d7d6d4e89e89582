// Stand-in for the web-UI host: the web-UI session of one request, holding the user's credentials.
package stubs.share;

public class ShareSession
{
    private final String userId;
    private final String password;

    public ShareSession(String userId, String password)
    {
        this.userId = userId;
        this.password = password;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getPassword()
    {
        return password;
    }
}
