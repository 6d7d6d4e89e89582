// Stand-in for the repository host: users and groups, containment and zones; groups are cm:authorityContainer
// nodes whose members are their cm:member child associations (names and zones are kept in memory).
package stubs.repo.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authority.UnknownAuthorityException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

public class InMemoryAuthorityService implements AuthorityService
{
    public static final String GROUP_PREFIX = "GROUP_";
    public static final String GROUP_EVERYONE = "GROUP_EVERYONE";
    public static final String GROUP_ADMINISTRATORS = "GROUP_ALFRESCO_ADMINISTRATORS";
    public static final String ROLE_ADMINISTRATOR = "ROLE_ADMINISTRATOR";
    public static final String ZONE_APP_DEFAULT = "APP.DEFAULT";
    public static final String ZONE_APP_SHARE = "APP.SHARE";
    public static final String ZONE_AUTH_ALF = "AUTH.ALF";

    private static class Group
    {
        String displayName;
        Set<String> zones = new LinkedHashSet<String>();
        /** Members without a node of their own (a user who has no person node yet). */
        Set<String> unlinked = new LinkedHashSet<String>();
        NodeRef nodeRef;
    }

    /** The group's members: the authorities of its node's cm:member children, then the unlinked ones. */
    private Set<String> members(Group group)
    {
        Set<String> members = new LinkedHashSet<String>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(group.nodeRef, ContentModel.ASSOC_MEMBER, RegexQNamePattern.MATCH_ALL))
        {
            members.add(authorityName(assoc.getChildRef()));
        }
        members.addAll(group.unlinked);
        return members;
    }

    /** The groups the authority is an immediate member of. */
    private Set<String> parents(String name)
    {
        Set<String> parents = new LinkedHashSet<String>();
        NodeRef node = getAuthorityNodeRef(name);
        if (node != null)
        {
            for (ChildAssociationRef assoc : nodeService.getParentAssocs(node, ContentModel.ASSOC_MEMBER, RegexQNamePattern.MATCH_ALL))
            {
                parents.add(authorityName(assoc.getParentRef()));
            }
        }
        for (Map.Entry<String, Group> entry : groups.entrySet())
        {
            if (entry.getValue().unlinked.contains(name))
            {
                parents.add(entry.getKey());
            }
        }
        return parents;
    }

    /** A group node's cm:authorityName, a person node's cm:userName. */
    private String authorityName(NodeRef node)
    {
        Serializable name = nodeService.getProperty(node, ContentModel.PROP_AUTHORITY_NAME);
        return (String) (name != null ? name : nodeService.getProperty(node, ContentModel.PROP_USERNAME));
    }

    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private NodeService nodeService;
    private InMemoryPersonService personService;
    private SystemContainers systemContainers;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setPersonService(InMemoryPersonService personService)
    {
        this.personService = personService;
    }

    public void setSystemContainers(SystemContainers systemContainers)
    {
        this.systemContainers = systemContainers;
    }

    public static AuthorityType getAuthorityType(String name)
    {
        // Here the type depends only on the GROUP_ prefix. GROUP_EVERYONE therefore counts as
        // GROUP, and a ROLE_ name counts as USER, so getAuthorityNodeRef and authorityExists send
        // role names to the person service. Alfresco's AuthorityType.getAuthorityType instead
        // returns distinct types such as EVERYONE and ROLE.
        return name.startsWith(GROUP_PREFIX) ? AuthorityType.GROUP : AuthorityType.USER;
    }

    private synchronized void ensureAdministrators()
    {
        if (!groups.containsKey(GROUP_ADMINISTRATORS))
        {
            Group group = newGroup(GROUP_ADMINISTRATORS, "ALFRESCO_ADMINISTRATORS", getDefaultZones());
            group.unlinked.add(AuthenticationUtil.getAdminUserName());
        }
    }

    private Group newGroup(String name, String displayName, Set<String> zones)
    {
        Group group = new Group();
        group.displayName = displayName;
        if (zones != null)
        {
            group.zones.addAll(zones);
        }
        groups.put(name, group);
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        props.put(ContentModel.PROP_AUTHORITY_NAME, name);
        props.put(ContentModel.PROP_AUTHORITY_DISPLAY_NAME, displayName);
        group.nodeRef = nodeService.createNode(systemContainers.getAuthorityContainer(), SystemContainers.ASSOC_CHILDREN,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)),
                ContentModel.TYPE_AUTHORITY_CONTAINER, props).getChildRef();
        return group;
    }

    private Group getGroup(String name)
    {
        ensureAdministrators();
        Group group = groups.get(name);
        if (group == null)
        {
            throw new UnknownAuthorityException("An authority was not found for " + name);
        }
        return group;
    }

    @Override
    public String createAuthority(AuthorityType type, String shortName)
    {
        return createAuthority(type, shortName, shortName, getDefaultZones());
    }

    @Override
    public synchronized String createAuthority(AuthorityType type, String shortName, String authorityDisplayName,
            Set<String> authorityZones)
    {
        if (type != AuthorityType.GROUP)
        {
            throw new IllegalArgumentException("Only groups can be created here; users are created as people");
        }
        ensureAdministrators();
        String name = GROUP_PREFIX + shortName;
        if (groups.containsKey(name))
        {
            throw new IllegalArgumentException("Group already exists: " + name);
        }
        newGroup(name, authorityDisplayName == null ? shortName : authorityDisplayName, authorityZones);
        return name;
    }

    @Override
    public void deleteAuthority(String name)
    {
        deleteAuthority(name, false);
    }

    @Override
    public synchronized void deleteAuthority(String name, boolean cascade)
    {
        Group group = getGroup(name);
        Set<String> members = members(group);
        groups.remove(name);
        for (Group parent : groups.values())
        {
            parent.unlinked.remove(name);
        }
        if (group.nodeRef != null && nodeService.exists(group.nodeRef))
        {
            nodeService.deleteNode(group.nodeRef);
        }
        if (cascade)
        {
            for (String member : members)
            {
                if (groups.containsKey(member) && getContainingAuthorities(null, member, true).isEmpty())
                {
                    deleteAuthority(member, true);
                }
            }
        }
    }

    @Override
    public synchronized boolean authorityExists(String name)
    {
        if (name == null)
        {
            return false;
        }
        ensureAdministrators();
        if (GROUP_EVERYONE.equals(name) || groups.containsKey(name))
        {
            return true;
        }
        if (getAuthorityType(name) == AuthorityType.USER)
        {
            return personService.personExists(name);
        }
        return false;
    }

    @Override
    public synchronized void addAuthority(String parentName, String childName)
    {
        Group parent = getGroup(parentName);
        if (getAuthorityType(childName) == AuthorityType.GROUP)
        {
            getGroup(childName);
            if (childName.equals(parentName) || getContainedAuthorities(AuthorityType.GROUP, childName, false).contains(parentName))
            {
                throw new IllegalArgumentException("Adding " + childName + " to " + parentName + " would make a cycle");
            }
        }
        if (!members(parent).contains(childName))
        {
            NodeRef childNode = getAuthorityNodeRef(childName);
            if (childNode != null)
            {
                nodeService.addChild(parent.nodeRef, childNode, ContentModel.ASSOC_MEMBER,
                        QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(childName)));
            }
            else
            {
                parent.unlinked.add(childName);
            }
        }
    }

    @Override
    public synchronized void removeAuthority(String parentName, String childName)
    {
        Group parent = getGroup(parentName);
        parent.unlinked.remove(childName);
        NodeRef childNode = getAuthorityNodeRef(childName);
        if (childNode != null && members(parent).contains(childName))
        {
            nodeService.removeChild(parent.nodeRef, childNode);
        }
    }

    @Override
    public synchronized Set<String> getContainedAuthorities(AuthorityType type, String name, boolean immediate)
    {
        Set<String> result = new LinkedHashSet<String>();
        if (getAuthorityType(name) != AuthorityType.GROUP)
        {
            return result;
        }
        collectContained(getGroup(name), immediate, result, new HashSet<String>());
        if (type != null)
        {
            result.removeIf(a -> getAuthorityType(a) != type);
        }
        return result;
    }

    private void collectContained(Group group, boolean immediate, Set<String> result, Set<String> seen)
    {
        for (String member : members(group))
        {
            result.add(member);
            Group child = groups.get(member);
            if (!immediate && child != null && seen.add(member))
            {
                collectContained(child, false, result, seen);
            }
        }
    }

    @Override
    public synchronized Set<String> getContainingAuthorities(AuthorityType type, String name, boolean immediate)
    {
        ensureAdministrators();
        Set<String> result = new LinkedHashSet<String>();
        collectContaining(name, immediate, result);
        if (type != null)
        {
            result.removeIf(a -> getAuthorityType(a) != type);
        }
        return result;
    }

    private void collectContaining(String name, boolean immediate, Set<String> result)
    {
        for (String parent : parents(name))
        {
            if (result.add(parent) && !immediate)
            {
                collectContaining(parent, false, result);
            }
        }
    }

    @Override
    public synchronized Set<String> getAuthoritiesForUser(String userName)
    {
        Set<String> result = new LinkedHashSet<String>();
        result.add(userName);
        result.addAll(getContainingAuthorities(null, userName, false));
        result.add(GROUP_EVERYONE);
        if (isAdminAuthority(userName))
        {
            result.add(ROLE_ADMINISTRATOR);
        }
        return result;
    }

    @Override
    public Set<String> getAuthorities()
    {
        String user = AuthenticationUtil.getRunAsUser();
        if (user == null)
        {
            return new LinkedHashSet<String>();
        }
        return getAuthoritiesForUser(user);
    }

    @Override
    public synchronized PagingResults<String> getAuthorities(AuthorityType type, String zoneName,
            String displayNameFilter, boolean sortByDisplayName, final boolean sortAscending, PagingRequest pagingRequest)
    {
        ensureAdministrators();
        List<String> result = new ArrayList<String>();
        if (type == null || type == AuthorityType.GROUP)
        {
            for (Map.Entry<String, Group> entry : groups.entrySet())
            {
                Group group = entry.getValue();
                if (zoneName != null && !group.zones.contains(zoneName))
                {
                    continue;
                }
                if (matchesFilter(displayNameFilter, entry.getKey(), group.displayName))
                {
                    result.add(entry.getKey());
                }
            }
        }
        if (type == null || type == AuthorityType.USER)
        {
            for (PersonService.PersonInfo person : personService.listPeople())
            {
                if (matchesFilter(displayNameFilter, person.getUserName(), person.getUserName()))
                {
                    result.add(person.getUserName());
                }
            }
        }
        final boolean byDisplayName = sortByDisplayName;
        Collections.sort(result, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                String ka = byDisplayName ? getAuthorityDisplayName(a) : a;
                String kb = byDisplayName ? getAuthorityDisplayName(b) : b;
                int c = String.CASE_INSENSITIVE_ORDER.compare(ka, kb);
                return sortAscending ? c : -c;
            }
        });
        return ListPagingResults.page(result, pagingRequest);
    }

    private boolean matchesFilter(String filter, String name, String displayName)
    {
        if (filter == null || filter.isEmpty() || "*".equals(filter))
        {
            return true;
        }
        String shortName = getShortName(name);
        if (filter.contains("*") || filter.contains("?"))
        {
            StringBuilder regex = new StringBuilder();
            for (char c : filter.toCharArray())
            {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(shortName).matches() || pattern.matcher(name).matches()
                    || (displayName != null && pattern.matcher(displayName).matches());
        }
        String lower = filter.toLowerCase();
        return shortName.toLowerCase().startsWith(lower) || name.toLowerCase().startsWith(lower)
                || (displayName != null && displayName.toLowerCase().startsWith(lower));
    }

    @Override
    public synchronized NodeRef getAuthorityNodeRef(String name)
    {
        if (name == null)
        {
            return null;
        }
        if (getAuthorityType(name) == AuthorityType.GROUP)
        {
            ensureAdministrators();
            Group group = groups.get(name);
            return group == null ? null : group.nodeRef;
        }
        return personService.getPersonOrNull(name);
    }

    @Override
    public synchronized String getAuthorityDisplayName(String name)
    {
        ensureAdministrators();
        Group group = groups.get(name);
        if (group != null)
        {
            return group.displayName;
        }
        return getShortName(name);
    }

    @Override
    public synchronized void setAuthorityDisplayName(String authorityName, String authorityDisplayName)
    {
        Group group = getGroup(authorityName);
        group.displayName = authorityDisplayName;
        nodeService.setProperty(group.nodeRef, ContentModel.PROP_AUTHORITY_DISPLAY_NAME, authorityDisplayName);
    }

    @Override
    public String getShortName(String name)
    {
        // This stub strips only the GROUP_ prefix, so a ROLE_ name comes back whole, unlike
        // Alfresco, which also strips the role prefix.
        return name.startsWith(GROUP_PREFIX) ? name.substring(GROUP_PREFIX.length()) : name;
    }

    @Override
    public boolean isAdminAuthority(String authorityName)
    {
        if (authorityName == null)
        {
            return false;
        }
        if (AuthenticationUtil.getAdminUserName().equals(authorityName)
                || AuthenticationUtil.getSystemUserName().equals(authorityName)
                || GROUP_ADMINISTRATORS.equals(authorityName) || ROLE_ADMINISTRATOR.equals(authorityName))
        {
            return true;
        }
        return getContainingAuthorities(AuthorityType.GROUP, authorityName, false).contains(GROUP_ADMINISTRATORS);
    }

    @Override
    public boolean hasAdminAuthority()
    {
        return isAdminAuthority(AuthenticationUtil.getRunAsUser());
    }

    @Override
    public Set<String> getDefaultZones()
    {
        return new LinkedHashSet<String>(Arrays.asList(ZONE_APP_DEFAULT, ZONE_AUTH_ALF));
    }

    @Override
    public synchronized Set<String> getAuthorityZones(String name)
    {
        ensureAdministrators();
        Group group = groups.get(name);
        if (group != null)
        {
            return new LinkedHashSet<String>(group.zones);
        }
        return authorityExists(name) ? getDefaultZones() : null;
    }

    /** Removes a user who is being deleted from every group (the person node's memberships go with the node). */
    public synchronized void removeFromAllGroups(String userName)
    {
        for (Group group : groups.values())
        {
            group.unlinked.remove(userName);
        }
    }
}
