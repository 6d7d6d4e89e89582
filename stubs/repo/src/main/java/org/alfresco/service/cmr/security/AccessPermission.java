// Stand-in for the repository host: one permission entry of a node.
package org.alfresco.service.cmr.security;

public interface AccessPermission
{
    String getPermission();

    AccessStatus getAccessStatus();

    String getAuthority();

    AuthorityType getAuthorityType();

    boolean isSetDirectly();
}
