// Stand-in for the repository host: access control lists per node, kept in memory, with inheritance from
// the primary parent, group membership, a simple role table, and full rights for owners and administrators.
package stubs.repo.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.QName;

public class InMemoryPermissionService implements PermissionService
{
    public static final String EVERYONE = InMemoryAuthorityService.GROUP_EVERYONE;

    private static final String CREATE_CHILDREN = "CreateChildren";
    private static final String CHANGE_PERMISSIONS = "ChangePermissions";
    private static final String TAKE_OWNERSHIP = "TakeOwnership";
    private static final List<String> ALL = Arrays.asList(READ, WRITE, DELETE, CREATE_CHILDREN, CHANGE_PERMISSIONS,
            TAKE_OWNERSHIP);

    /** Role or permission name -> the basic permissions it grants. */
    private final Map<String, List<String>> roles = new HashMap<String, List<String>>();
    /** Asked-for permission name -> the basic permission that decides it. */
    private final Map<String, String> aliases = new HashMap<String, String>();

    private static class Ace
    {
        final String authority;
        final String permission;
        final boolean allowed;

        Ace(String authority, String permission, boolean allowed)
        {
            this.authority = authority;
            this.permission = permission;
            this.allowed = allowed;
        }
    }

    private static class Acl
    {
        boolean inherit = true;
        final List<Ace> entries = new ArrayList<Ace>();
    }

    private final Map<NodeRef, Acl> acls = new ConcurrentHashMap<NodeRef, Acl>();
    private NodeService nodeService;
    private InMemoryAuthorityService authorityService;
    private OwnableService ownableService;
    private DictionaryService dictionaryService;
    private List<String> siteRoles = new ArrayList<String>();

    public InMemoryPermissionService()
    {
        // The role table is fixed in code here, whereas Alfresco builds its roles and permission
        // groups from its permission model definitions.
        roles.put("FullControl", ALL);
        roles.put("All", ALL);
        roles.put("Coordinator", ALL);
        roles.put("SiteManager", ALL);
        roles.put("Collaborator", Arrays.asList(READ, WRITE, CREATE_CHILDREN));
        roles.put("SiteCollaborator", Arrays.asList(READ, WRITE, CREATE_CHILDREN));
        roles.put("Contributor", Arrays.asList(READ, CREATE_CHILDREN));
        roles.put("SiteContributor", Arrays.asList(READ, CREATE_CHILDREN));
        roles.put("Editor", Arrays.asList(READ, WRITE));
        roles.put("Consumer", Arrays.asList(READ));
        roles.put("SiteConsumer", Arrays.asList(READ));
        for (String basic : ALL)
        {
            roles.put(basic, Arrays.asList(basic));
        }
        for (String read : Arrays.asList("ReadProperties", "ReadChildren", "ReadContent", "ReadPermissions"))
        {
            aliases.put(read, READ);
        }
        for (String write : Arrays.asList("WriteProperties", "WriteContent"))
        {
            aliases.put(write, WRITE);
        }
        aliases.put("AddChildren", CREATE_CHILDREN);
        aliases.put("DeleteNode", DELETE);
        aliases.put("DeleteChildren", DELETE);
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setAuthorityService(InMemoryAuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    /** The roles of a site (the permissions settable on st:site). */
    public void setSiteRoles(List<String> siteRoles)
    {
        this.siteRoles = siteRoles;
    }

    public void setOwnableService(OwnableService ownableService)
    {
        this.ownableService = ownableService;
    }

    /** Whether holding role (a role or a permission name) gives the asked-for permission. */
    private boolean grants(String role, String permission)
    {
        if (role.equals(permission))
        {
            return true;
        }
        String basic = aliases.containsKey(permission) ? aliases.get(permission) : permission;
        List<String> granted = roles.get(role);
        if (granted == null)
        {
            // A role the table does not know (a module role) reads.
            granted = Arrays.asList(READ);
        }
        return granted.contains(basic);
    }

    @Override
    public AccessStatus hasPermission(NodeRef nodeRef, String permission)
    {
        String user = AuthenticationUtil.getRunAsUser();
        if (user == null || nodeRef == null || !nodeService.exists(nodeRef))
        {
            return AccessStatus.DENIED;
        }
        if (authorityService.isAdminAuthority(user))
        {
            return AccessStatus.ALLOWED;
        }
        if (user.equals(ownableService.getOwner(nodeRef)))
        {
            return AccessStatus.ALLOWED;
        }
        Set<String> authorities = authorityService.getAuthoritiesForUser(user);
        NodeRef current = nodeRef;
        while (current != null)
        {
            Acl acl = acls.get(current);
            if (acl != null)
            {
                boolean allowed = false;
                for (Ace ace : acl.entries)
                {
                    if (authorities.contains(ace.authority) && grants(ace.permission, permission))
                    {
                        if (!ace.allowed)
                        {
                            return AccessStatus.DENIED;
                        }
                        allowed = true;
                    }
                }
                if (allowed)
                {
                    return AccessStatus.ALLOWED;
                }
                if (!acl.inherit)
                {
                    return AccessStatus.DENIED;
                }
            }
            NodeRef parent = parentOf(current);
            if (parent == null)
            {
                // The store root lets everyone read.
                return grants(READ, permission) ? AccessStatus.ALLOWED : AccessStatus.DENIED;
            }
            current = parent;
        }
        return AccessStatus.DENIED;
    }

    private NodeRef parentOf(NodeRef nodeRef)
    {
        ChildAssociationRef primary = nodeService.getPrimaryParent(nodeRef);
        return primary == null ? null : primary.getParentRef();
    }

    private Acl acl(NodeRef nodeRef)
    {
        Acl acl = acls.get(nodeRef);
        if (acl == null)
        {
            acl = new Acl();
            acls.put(nodeRef, acl);
        }
        return acl;
    }

    @Override
    public synchronized void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow)
    {
        Acl acl = acl(nodeRef);
        acl.entries.removeIf(ace -> ace.authority.equals(authority) && ace.permission.equals(permission));
        acl.entries.add(new Ace(authority, permission, allow));
    }

    @Override
    public synchronized void deletePermission(NodeRef nodeRef, String authority, String permission)
    {
        Acl acl = acls.get(nodeRef);
        if (acl != null)
        {
            // A null authority or permission stands for any.
            acl.entries.removeIf(ace -> (authority == null || ace.authority.equals(authority))
                    && (permission == null || ace.permission.equals(permission)));
        }
    }

    @Override
    public synchronized void deletePermissions(NodeRef nodeRef)
    {
        Acl acl = acls.get(nodeRef);
        if (acl != null)
        {
            acl.entries.clear();
        }
    }

    @Override
    public synchronized void clearPermission(NodeRef nodeRef, String authority)
    {
        Acl acl = acls.get(nodeRef);
        if (acl != null)
        {
            acl.entries.removeIf(ace -> ace.authority.equals(authority));
        }
    }

    @Override
    public synchronized void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions)
    {
        acl(nodeRef).inherit = inheritParentPermissions;
    }

    @Override
    public boolean getInheritParentPermissions(NodeRef nodeRef)
    {
        Acl acl = acls.get(nodeRef);
        return acl == null || acl.inherit;
    }

    @Override
    public synchronized Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef)
    {
        Set<AccessPermission> result = new LinkedHashSet<AccessPermission>();
        NodeRef current = nodeService.exists(nodeRef) ? nodeRef : null;
        boolean direct = true;
        while (current != null)
        {
            Acl acl = acls.get(current);
            if (acl != null)
            {
                for (Ace ace : acl.entries)
                {
                    result.add(new AccessPermissionImpl(ace.authority, ace.permission,
                            ace.allowed ? AccessStatus.ALLOWED : AccessStatus.DENIED, direct));
                }
                if (!acl.inherit)
                {
                    break;
                }
            }
            NodeRef parent = parentOf(current);
            if (parent == null)
            {
                result.add(new AccessPermissionImpl(EVERYONE, READ, AccessStatus.ALLOWED, direct));
            }
            current = parent;
            direct = false;
        }
        return result;
    }

    @Override
    public Set<String> getSettablePermissions(QName type)
    {
        if (type != null && dictionaryService.isSubClass(type, SiteModel.TYPE_SITE))
        {
            return new LinkedHashSet<String>(siteRoles);
        }
        // Every type that is not a site gets the same five roles here, whereas Alfresco reads the
        // settable permissions for each type from its permission model.
        return new LinkedHashSet<String>(Arrays.asList("Coordinator", "Collaborator", "Contributor", "Editor", "Consumer"));
    }
}
