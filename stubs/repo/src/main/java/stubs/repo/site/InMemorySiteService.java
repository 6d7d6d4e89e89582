// Stand-in for the repository host: sites as st:site nodes in the Sites folder of company home, with
// containers, a site group and one group per site role, and site membership through those groups.
package stubs.repo.site;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.site.SiteServiceImpl;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class InMemorySiteService extends SiteServiceImpl
{
    public static final QName TYPE_SITES = QName.createQName(SiteModel.SITE_MODEL_URL, "sites");
    public static final QName ASPECT_SITE_CONTAINER = QName.createQName(SiteModel.SITE_MODEL_URL, "siteContainer");
    public static final QName PROP_COMPONENT_ID = QName.createQName(SiteModel.SITE_MODEL_URL, "componentId");
    private static final String GROUP_EVERYONE = "GROUP_EVERYONE";
    private static final Set<String> SITE_ZONES = new LinkedHashSet<String>(Arrays.asList("APP.SHARE", "AUTH.ALF"));

    private NodeService nodeService;
    private DictionaryService dictionaryService;
    private AuthorityService authorityService;
    private PermissionService permissionService;
    private PersonService personService;
    private Repository repositoryHelper;
    /** The site roles, highest first; each site gets one group per role. */
    private List<String> siteRoles = new ArrayList<String>(Arrays.asList(SiteModel.SITE_MANAGER,
            SiteModel.SITE_COLLABORATOR, SiteModel.SITE_CONTRIBUTOR, SiteModel.SITE_CONSUMER));

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    public void setRepositoryHelper(Repository repositoryHelper)
    {
        this.repositoryHelper = repositoryHelper;
    }

    public void setSiteRoles(List<String> siteRoles)
    {
        this.siteRoles = new ArrayList<String>(siteRoles);
    }

    private static Map<QName, Serializable> nameProps(String name)
    {
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name);
        return props;
    }

    private static QName cmQName(String name)
    {
        return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name));
    }

    @Override
    public synchronized NodeRef getSiteRoot()
    {
        NodeRef companyHome = repositoryHelper.getCompanyHome();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(companyHome))
        {
            if (TYPE_SITES.equals(assoc.getQName()))
            {
                return assoc.getChildRef();
            }
        }
        // If the Sites folder is missing, this stub creates it under company home; the
        // repository's site service does not create it.
        return nodeService.createNode(companyHome, ContentModel.ASSOC_CONTAINS, TYPE_SITES, TYPE_SITES,
                nameProps("Sites")).getChildRef();
    }

    private boolean isSite(NodeRef nodeRef)
    {
        return dictionaryService.isSubClass(nodeService.getType(nodeRef), SiteModel.TYPE_SITE);
    }

    private List<NodeRef> siteNodes()
    {
        List<NodeRef> result = new ArrayList<NodeRef>();
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(getSiteRoot()))
        {
            if (isSite(assoc.getChildRef()))
            {
                result.add(assoc.getChildRef());
            }
        }
        return result;
    }

    private NodeRef findSiteNode(String shortName)
    {
        if (shortName == null)
        {
            return null;
        }
        for (NodeRef site : siteNodes())
        {
            if (shortName.equals(nodeService.getProperty(site, ContentModel.PROP_NAME)))
            {
                return site;
            }
        }
        return null;
    }

    private NodeRef siteNode(String shortName)
    {
        NodeRef site = findSiteNode(shortName);
        if (site == null)
        {
            // The repository's site service throws SiteDoesNotExistException for a missing site,
            // but this stub throws IllegalArgumentException, so code that catches the former type
            // will not catch this.
            throw new IllegalArgumentException("Site does not exist: " + shortName);
        }
        return site;
    }

    private SiteInfo toSiteInfo(NodeRef site)
    {
        Serializable visibility = nodeService.getProperty(site, SiteModel.PROP_SITE_VISIBILITY);
        return new SiteInfoImpl(site, (String) nodeService.getProperty(site, ContentModel.PROP_NAME),
                (String) nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET),
                (String) nodeService.getProperty(site, ContentModel.PROP_TITLE),
                (String) nodeService.getProperty(site, ContentModel.PROP_DESCRIPTION),
                visibility == null ? SiteVisibility.PUBLIC : SiteVisibility.valueOf(visibility.toString()));
    }

    @Override
    public synchronized SiteInfo createSite(String sitePreset, final String shortName, String title,
            String description, SiteVisibility visibility, QName siteType)
    {
        // Only a null or empty short name is refused here; the repository's service also rejects a
        // short name that is too long.
        if (shortName == null || shortName.isEmpty())
        {
            throw new IllegalArgumentException("A site needs a short name");
        }
        if (findSiteNode(shortName) != null)
        {
            // The repository's service reports a failed site creation as a SiteServiceException;
            // this stub throws IllegalArgumentException instead.
            throw new IllegalArgumentException("Site already exists: " + shortName);
        }
        final SiteVisibility siteVisibility = visibility == null ? SiteVisibility.PUBLIC : visibility;
        Map<QName, Serializable> props = nameProps(shortName);
        props.put(SiteModel.PROP_SITE_PRESET, sitePreset);
        props.put(ContentModel.PROP_TITLE, title);
        props.put(ContentModel.PROP_DESCRIPTION, description);
        props.put(SiteModel.PROP_SITE_VISIBILITY, siteVisibility.toString());
        final NodeRef site = nodeService.createNode(getSiteRoot(), ContentModel.ASSOC_CONTAINS, cmQName(shortName),
                siteType == null ? SiteModel.TYPE_SITE : siteType, props).getChildRef();
        final String creator = AuthenticationUtil.getRunAsUser();
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                addSiteGroups(site);
                if (creator != null && !AuthenticationUtil.getSystemUserName().equals(creator))
                {
                    setMembership(shortName, creator, SiteModel.SITE_MANAGER);
                }
                return null;
            }
        });
        return toSiteInfo(site);
    }

    /**
     * Gives the site node its site group and role groups, each holding its role on the site, and everyone the
     * consumer role on a public site. Groups that already exist are kept. Also called for a site node imported
     * from an XML view.
     */
    public synchronized void addSiteGroups(NodeRef site)
    {
        String shortName = (String) nodeService.getProperty(site, ContentModel.PROP_NAME);
        String siteGroup = getSiteGroup(shortName);
        if (!authorityService.authorityExists(siteGroup))
        {
            authorityService.createAuthority(AuthorityType.GROUP, authorityService.getShortName(siteGroup), shortName,
                    SITE_ZONES);
        }
        permissionService.setInheritParentPermissions(site, false);
        for (String role : siteRoles)
        {
            String roleGroup = getSiteRoleGroup(shortName, role);
            if (!authorityService.authorityExists(roleGroup))
            {
                authorityService.createAuthority(AuthorityType.GROUP, authorityService.getShortName(roleGroup),
                        authorityService.getShortName(roleGroup), SITE_ZONES);
                authorityService.addAuthority(siteGroup, roleGroup);
            }
            permissionService.setPermission(site, roleGroup, role, true);
        }
        if (SiteVisibility.PUBLIC.toString().equals(String.valueOf(nodeService.getProperty(site, SiteModel.PROP_SITE_VISIBILITY))))
        {
            permissionService.setPermission(site, GROUP_EVERYONE, SiteModel.SITE_CONSUMER, true);
        }
    }

    @Override
    public synchronized void deleteSite(final String shortName)
    {
        final NodeRef site = siteNode(shortName);
        nodeService.deleteNode(site);
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                for (String role : siteRoles)
                {
                    String roleGroup = getSiteRoleGroup(shortName, role);
                    if (authorityService.authorityExists(roleGroup))
                    {
                        // Groups nested only in it (the module's, e.g. SiteCompanyRep) go with it.
                        authorityService.deleteAuthority(roleGroup, true);
                    }
                }
                if (authorityService.authorityExists(getSiteGroup(shortName)))
                {
                    authorityService.deleteAuthority(getSiteGroup(shortName), true);
                }
                return null;
            }
        });
    }

    @Override
    public SiteInfo getSite(String shortName)
    {
        NodeRef site = findSiteNode(shortName);
        return site == null ? null : toSiteInfo(site);
    }

    @Override
    public SiteInfo getSite(NodeRef nodeRef)
    {
        NodeRef current = nodeRef;
        while (current != null && nodeService.exists(current))
        {
            if (isSite(current))
            {
                return toSiteInfo(current);
            }
            ChildAssociationRef parent = nodeService.getPrimaryParent(current);
            current = parent == null ? null : parent.getParentRef();
        }
        return null;
    }

    @Override
    public boolean hasSite(String shortName)
    {
        return findSiteNode(shortName) != null;
    }

    @Override
    public String getSiteShortName(NodeRef nodeRef)
    {
        SiteInfo site = getSite(nodeRef);
        return site == null ? null : site.getShortName();
    }

    @Override
    public List<SiteInfo> listSites(String userName)
    {
        List<SiteInfo> result = new ArrayList<SiteInfo>();
        for (NodeRef site : siteNodes())
        {
            SiteInfo info = toSiteInfo(site);
            if (isMember(info.getShortName(), userName))
            {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public List<SiteInfo> findSites(String filter, String sitePresetFilter, int size)
    {
        List<SiteInfo> result = new ArrayList<SiteInfo>();
        String lowerFilter = filter == null ? "" : filter.toLowerCase();
        for (NodeRef site : siteNodes())
        {
            SiteInfo info = toSiteInfo(site);
            if (sitePresetFilter != null && !sitePresetFilter.isEmpty() && !sitePresetFilter.equals(info.getSitePreset()))
            {
                continue;
            }
            if (!lowerFilter.isEmpty() && !contains(info.getShortName(), lowerFilter)
                    && !contains(info.getTitle(), lowerFilter) && !contains(info.getDescription(), lowerFilter))
            {
                continue;
            }
            if (permissionService.hasPermission(site, PermissionService.READ) != AccessStatus.ALLOWED)
            {
                continue;
            }
            result.add(info);
            if (size > 0 && result.size() >= size)
            {
                break;
            }
        }
        return result;
    }

    private static boolean contains(String value, String lowerFilter)
    {
        return value != null && value.toLowerCase().contains(lowerFilter);
    }

    @Override
    public String resolveSite(String group)
    {
        if (group == null)
        {
            return null;
        }
        String best = null;
        for (NodeRef site : siteNodes())
        {
            String shortName = (String) nodeService.getProperty(site, ContentModel.PROP_NAME);
            String siteGroup = getSiteGroup(shortName);
            if ((group.equals(siteGroup) || group.startsWith(siteGroup + "_"))
                    && (best == null || shortName.length() > best.length()))
            {
                best = shortName;
            }
        }
        return best;
    }

    @Override
    public synchronized NodeRef createContainer(String shortName, String componentId, QName containerType,
            Map<QName, Serializable> containerProperties)
    {
        NodeRef existing = getContainer(shortName, componentId);
        if (existing != null)
        {
            return existing;
        }
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        if (containerProperties != null)
        {
            props.putAll(containerProperties);
        }
        props.put(ContentModel.PROP_NAME, componentId);
        NodeRef container = nodeService.createNode(siteNode(shortName), ContentModel.ASSOC_CONTAINS,
                cmQName(componentId), containerType == null ? ContentModel.TYPE_FOLDER : containerType, props)
                .getChildRef();
        Map<QName, Serializable> aspectProps = new HashMap<QName, Serializable>();
        aspectProps.put(PROP_COMPONENT_ID, componentId);
        nodeService.addAspect(container, ASPECT_SITE_CONTAINER, aspectProps);
        return container;
    }

    @Override
    public NodeRef getContainer(String shortName, String componentId)
    {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(siteNode(shortName)))
        {
            Serializable name = nodeService.getProperty(assoc.getChildRef(), ContentModel.PROP_NAME);
            if (name != null && name.toString().equalsIgnoreCase(componentId))
            {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    @Override
    public boolean hasContainer(String shortName, String componentId)
    {
        return getContainer(shortName, componentId) != null;
    }

    @Override
    public String getSiteGroup(String shortName)
    {
        return "GROUP_site_" + shortName;
    }

    @Override
    public String getSiteRoleGroup(String shortName, String role)
    {
        return getSiteGroup(shortName) + "_" + role;
    }

    @Override
    public List<String> getSiteRoles(String shortName)
    {
        return new ArrayList<String>(siteRoles);
    }

    @Override
    public synchronized void setMembership(final String shortName, final String authorityName, final String role)
    {
        siteNode(shortName);
        // A role of the module's (e.g. SiteCompanyRep) is taken where its site role group exists.
        if (!siteRoles.contains(role) && !authorityService.authorityExists(getSiteRoleGroup(shortName, role)))
        {
            throw new IllegalArgumentException("Unknown site role: " + role);
        }
        // Unlike the repository's site service, this stub does not check that the caller may
        // manage the site's members or that the site keeps at least one manager. It changes the
        // role groups as the system user for any caller.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                for (String other : siteRoles)
                {
                    String group = getSiteRoleGroup(shortName, other);
                    if (!other.equals(role) && authorityService.getContainedAuthorities(null, group, true)
                            .contains(authorityName))
                    {
                        authorityService.removeAuthority(group, authorityName);
                    }
                }
                String group = getSiteRoleGroup(shortName, role);
                if (!authorityService.getContainedAuthorities(null, group, true).contains(authorityName))
                {
                    authorityService.addAuthority(group, authorityName);
                }
                return null;
            }
        });
    }

    @Override
    public synchronized void removeMembership(final String shortName, final String authorityName)
    {
        siteNode(shortName);
        // As in setMembership, this stub does not check the caller's right to remove members and
        // does not protect the last site manager. The repository's service does both.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            public Void doWork() throws Exception
            {
                for (String role : siteRoles)
                {
                    String group = getSiteRoleGroup(shortName, role);
                    if (authorityService.getContainedAuthorities(null, group, true).contains(authorityName))
                    {
                        authorityService.removeAuthority(group, authorityName);
                    }
                }
                return null;
            }
        });
    }

    /** The role the authority holds directly, or null. */
    private String directRole(String shortName, String authorityName)
    {
        for (String role : siteRoles)
        {
            String group = getSiteRoleGroup(shortName, role);
            if (authorityService.authorityExists(group)
                    && authorityService.getContainedAuthorities(null, group, true).contains(authorityName))
            {
                return role;
            }
        }
        return null;
    }

    @Override
    public String getMembersRole(String shortName, String authorityName)
    {
        SiteMemberInfo info = getMembersRoleInfo(shortName, authorityName);
        return info == null ? null : info.getMemberRole();
    }

    @Override
    public SiteMemberInfo getMembersRoleInfo(String shortName, String authorityName)
    {
        if (authorityName == null || findSiteNode(shortName) == null)
        {
            return null;
        }
        String role = directRole(shortName, authorityName);
        if (role != null)
        {
            return new SiteMemberInfoImpl(authorityName, role, false);
        }
        Set<String> containing = authorityService.getContainingAuthorities(AuthorityType.GROUP, authorityName, false);
        for (String candidate : siteRoles)
        {
            if (containing.contains(getSiteRoleGroup(shortName, candidate)))
            {
                return new SiteMemberInfoImpl(authorityName, candidate, true);
            }
        }
        return null;
    }

    @Override
    public boolean isMember(String shortName, String authorityName)
    {
        return getMembersRoleInfo(shortName, authorityName) != null;
    }

    @Override
    public Map<String, String> listMembers(String shortName, String nameFilter, String roleFilter, int size,
            boolean collapseGroups)
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (SiteMemberInfo info : listMembersInfo(shortName, nameFilter, roleFilter, size, collapseGroups))
        {
            result.put(info.getMemberName(), info.getMemberRole());
        }
        return result;
    }

    @Override
    public List<SiteMemberInfo> listMembersInfo(String shortName, String nameFilter, String roleFilter, int size,
            boolean collapseGroups)
    {
        siteNode(shortName);
        Map<String, SiteMemberInfo> members = new LinkedHashMap<String, SiteMemberInfo>();
        for (String role : siteRoles)
        {
            if (roleFilter != null && !roleFilter.isEmpty() && !roleFilter.equals(role))
            {
                continue;
            }
            String group = getSiteRoleGroup(shortName, role);
            if (!authorityService.authorityExists(group))
            {
                continue;
            }
            for (String authority : authorityService.getContainedAuthorities(null, group, true))
            {
                boolean isGroup = authority.startsWith("GROUP_");
                if (isGroup && collapseGroups)
                {
                    for (String user : authorityService.getContainedAuthorities(AuthorityType.USER, authority, false))
                    {
                        addMember(members, new SiteMemberInfoImpl(user, role, true), nameFilter);
                    }
                }
                else
                {
                    addMember(members, new SiteMemberInfoImpl(authority, role, false), nameFilter);
                }
            }
        }
        List<SiteMemberInfo> result = new ArrayList<SiteMemberInfo>(members.values());
        return size > 0 && result.size() > size ? result.subList(0, size) : result;
    }

    private void addMember(Map<String, SiteMemberInfo> members, SiteMemberInfo info, String nameFilter)
    {
        if (members.containsKey(info.getMemberName()) || !matchesName(info.getMemberName(), nameFilter))
        {
            return;
        }
        members.put(info.getMemberName(), info);
    }

    private boolean matchesName(String authority, String nameFilter)
    {
        if (nameFilter == null || nameFilter.isEmpty())
        {
            return true;
        }
        String filter = nameFilter.toLowerCase();
        List<String> names = new ArrayList<String>();
        names.add(authority);
        if (authority.startsWith("GROUP_"))
        {
            names.add(authorityService.getAuthorityDisplayName(authority));
        }
        else
        {
            NodeRef person = personService.getPersonOrNull(authority);
            if (person != null)
            {
                names.add((String) nodeService.getProperty(person, ContentModel.PROP_FIRSTNAME));
                names.add((String) nodeService.getProperty(person, ContentModel.PROP_LASTNAME));
            }
        }
        for (String name : names)
        {
            if (name != null && name.toLowerCase().contains(filter))
            {
                return true;
            }
        }
        return false;
    }
}
