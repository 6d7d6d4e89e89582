// Stand-in for the repository host: users, groups, their containment and zones.
package org.alfresco.service.cmr.security;

import java.util.Set;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.repository.NodeRef;

public interface AuthorityService
{
    String createAuthority(AuthorityType type, String shortName);

    String createAuthority(AuthorityType type, String shortName, String authorityDisplayName, Set<String> authorityZones);

    void deleteAuthority(String name);

    void deleteAuthority(String name, boolean cascade);

    boolean authorityExists(String name);

    void addAuthority(String parentName, String childName);

    void removeAuthority(String parentName, String childName);

    Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate);

    Set<String> getContainingAuthorities(AuthorityType type, String name, boolean immediate);

    Set<String> getAuthoritiesForUser(String currentUserName);

    Set<String> getAuthorities();

    PagingResults<String> getAuthorities(AuthorityType type, String zoneName, String displayNameFilter,
            boolean sortByDisplayName, boolean sortAscending, PagingRequest pagingRequest);

    NodeRef getAuthorityNodeRef(String name);

    String getAuthorityDisplayName(String name);

    void setAuthorityDisplayName(String authorityName, String authorityDisplayName);

    String getShortName(String name);

    boolean isAdminAuthority(String authorityName);

    boolean hasAdminAuthority();

    Set<String> getDefaultZones();

    Set<String> getAuthorityZones(String name);
}
