// Stand-in for the web-UI host: the user of the current request, as the repository describes it.
package org.springframework.extensions.webscripts.connector;

import java.util.List;

public class User
{
    private final String id;
    private final boolean admin;
    private final List<String> groups;

    public User(String id, boolean admin, List<String> groups)
    {
        this.id = id;
        this.admin = admin;
        this.groups = groups;
    }

    public String getId()
    {
        return id;
    }

    public boolean isAdmin()
    {
        return admin;
    }

    public List<String> getGroups()
    {
        return groups;
    }
}
