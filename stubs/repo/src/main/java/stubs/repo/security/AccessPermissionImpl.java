// Stand-in for the repository host: one permission entry (authority, permission, allowed or denied).
package stubs.repo.security;

import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityType;

public class AccessPermissionImpl implements AccessPermission
{
    private final String authority;
    private final String permission;
    private final AccessStatus accessStatus;
    private final boolean setDirectly;

    public AccessPermissionImpl(String authority, String permission, AccessStatus accessStatus, boolean setDirectly)
    {
        this.authority = authority;
        this.permission = permission;
        this.accessStatus = accessStatus;
        this.setDirectly = setDirectly;
    }

    @Override
    public String getPermission()
    {
        return permission;
    }

    @Override
    public AccessStatus getAccessStatus()
    {
        return accessStatus;
    }

    @Override
    public String getAuthority()
    {
        return authority;
    }

    @Override
    public AuthorityType getAuthorityType()
    {
        // Only a GROUP_ prefix is recognised in this stub, so every other name, roles included, is
        // reported as USER, unlike Alfresco's AuthorityType, which also tells apart types such as
        // ROLE and EVERYONE.
        return InMemoryAuthorityService.getAuthorityType(authority);
    }

    @Override
    public boolean isSetDirectly()
    {
        return setDirectly;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AccessPermissionImpl))
        {
            return false;
        }
        AccessPermissionImpl other = (AccessPermissionImpl) o;
        return authority.equals(other.authority) && permission.equals(other.permission)
                && accessStatus == other.accessStatus && setDirectly == other.setDirectly;
    }

    @Override
    public int hashCode()
    {
        return authority.hashCode() * 31 + permission.hashCode();
    }

    @Override
    public String toString()
    {
        return accessStatus + " " + permission + " - " + authority;
    }
}
