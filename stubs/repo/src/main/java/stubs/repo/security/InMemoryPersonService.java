// Stand-in for the repository host: people as cm:person nodes in the sys:system/sys:people container.
package stubs.repo.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public class InMemoryPersonService implements PersonService
{
    private static final List<QName> DEFAULT_FILTER_PROPS =
            Arrays.asList(ContentModel.PROP_USERNAME, ContentModel.PROP_FIRSTNAME, ContentModel.PROP_LASTNAME);

    private static final QName APP_COMPANY_HOME = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "company_home");
    private static final QName APP_USER_HOMES = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "user_homes");

    private NodeService nodeService;
    private SystemContainers systemContainers;
    private InMemoryAuthorityService authorityService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setSystemContainers(SystemContainers systemContainers)
    {
        this.systemContainers = systemContainers;
    }

    public void setAuthorityService(InMemoryAuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    private synchronized List<NodeRef> allPersonNodes()
    {
        NodeRef people = systemContainers.getPeopleContainer();
        List<NodeRef> result = new ArrayList<NodeRef>();
        boolean adminFound = false;
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(people))
        {
            if (ContentModel.TYPE_PERSON.equals(nodeService.getType(assoc.getChildRef())))
            {
                result.add(assoc.getChildRef());
                adminFound |= AuthenticationUtil.getAdminUserName().equalsIgnoreCase(userNameOf(assoc.getChildRef()));
            }
        }
        if (!adminFound)
        {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_USERNAME, AuthenticationUtil.getAdminUserName());
            props.put(ContentModel.PROP_FIRSTNAME, "Administrator");
            props.put(ContentModel.PROP_LASTNAME, "");
            props.put(ContentModel.PROP_EMAIL, "admin@example.com");
            result.add(newPersonNode(props));
        }
        return result;
    }

    private String userNameOf(NodeRef person)
    {
        return (String) nodeService.getProperty(person, ContentModel.PROP_USERNAME);
    }

    private NodeRef newPersonNode(Map<QName, Serializable> properties)
    {
        String userName = (String) properties.get(ContentModel.PROP_USERNAME);
        Map<QName, Serializable> props = new HashMap<QName, Serializable>(properties);
        props.put(ContentModel.PROP_NAME, userName);
        props.put(ContentModel.PROP_HOMEFOLDER, homeFolder(userName));
        return nodeService.createNode(systemContainers.getPeopleContainer(), SystemContainers.ASSOC_CHILDREN,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(userName)),
                ContentModel.TYPE_PERSON, props).getChildRef();
    }

    /** The administrator's home is company home; another user's is a folder of its name in User Homes. */
    private NodeRef homeFolder(String userName)
    {
        NodeRef root = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        NodeRef companyHome = nodeService.getChildAssocs(root, ContentModel.ASSOC_CHILDREN, APP_COMPANY_HOME).get(0).getChildRef();
        if (AuthenticationUtil.getAdminUserName().equalsIgnoreCase(userName))
        {
            return companyHome;
        }
        NodeRef userHomes = child(companyHome, APP_USER_HOMES, "User Homes");
        return child(userHomes, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(userName)), userName);
    }

    private NodeRef child(NodeRef parent, QName assocName, String name)
    {
        List<ChildAssociationRef> children = nodeService.getChildAssocs(parent, ContentModel.ASSOC_CONTAINS, assocName);
        if (!children.isEmpty())
        {
            return children.get(0).getChildRef();
        }
        Map<QName, Serializable> props = Collections.<QName, Serializable>singletonMap(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS, assocName, ContentModel.TYPE_FOLDER, props).getChildRef();
    }

    /** Every person, in creation order. */
    public List<PersonInfo> listPeople()
    {
        List<PersonInfo> result = new ArrayList<PersonInfo>();
        for (NodeRef person : allPersonNodes())
        {
            result.add(getPerson(person));
        }
        return result;
    }

    @Override
    public synchronized NodeRef getPersonOrNull(String userName)
    {
        if (userName == null)
        {
            return null;
        }
        for (NodeRef person : allPersonNodes())
        {
            if (userName.equalsIgnoreCase(userNameOf(person)))
            {
                return person;
            }
        }
        return null;
    }

    @Override
    public synchronized NodeRef getPerson(String userName)
    {
        NodeRef person = getPersonOrNull(userName);
        if (person == null)
        {
            if (userName == null)
            {
                throw new IllegalArgumentException("No person with user name " + userName);
            }
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_USERNAME, userName);
            props.put(ContentModel.PROP_FIRSTNAME, userName);
            props.put(ContentModel.PROP_LASTNAME, "");
            person = newPersonNode(props);
        }
        return person;
    }

    @Override
    public PersonInfo getPerson(NodeRef personRef)
    {
        return new PersonInfo(personRef, userNameOf(personRef),
                (String) nodeService.getProperty(personRef, ContentModel.PROP_FIRSTNAME),
                (String) nodeService.getProperty(personRef, ContentModel.PROP_LASTNAME));
    }

    @Override
    public boolean personExists(String userName)
    {
        return getPersonOrNull(userName) != null;
    }

    @Override
    public synchronized NodeRef createPerson(Map<QName, Serializable> properties)
    {
        String userName = (String) properties.get(ContentModel.PROP_USERNAME);
        if (userName == null || userName.isEmpty())
        {
            throw new IllegalArgumentException("A person needs a user name");
        }
        if (getPersonOrNull(userName) != null)
        {
            throw new IllegalArgumentException("Person already exists: " + userName);
        }
        return newPersonNode(properties);
    }

    @Override
    public synchronized void deletePerson(String userName)
    {
        NodeRef person = getPersonOrNull(userName);
        if (person != null)
        {
            authorityService.removeFromAllGroups(userNameOf(person));
            nodeService.deleteNode(person);
        }
    }

    @Override
    public PagingResults<PersonInfo> getPeople(String pattern, List<QName> filterStringProps,
            List<Pair<QName, Boolean>> sortProps, PagingRequest pagingRequest)
    {
        return getPeople(pattern, filterStringProps, null, null, true, sortProps, pagingRequest);
    }

    @Override
    public PagingResults<PersonInfo> getPeople(String pattern, List<QName> filterStringProps,
            Set<QName> inclusiveAspects, Set<QName> exclusiveAspects, boolean includeAdministrators,
            final List<Pair<QName, Boolean>> sortProps, PagingRequest pagingRequest)
    {
        List<QName> filterProps = filterStringProps == null || filterStringProps.isEmpty() ? DEFAULT_FILTER_PROPS
                : filterStringProps;
        final List<NodeRef> matches = new ArrayList<NodeRef>();
        for (NodeRef person : allPersonNodes())
        {
            if (!matchesPattern(person, pattern, filterProps))
            {
                continue;
            }
            if (inclusiveAspects != null && !inclusiveAspects.isEmpty() && !hasAnyAspect(person, inclusiveAspects))
            {
                continue;
            }
            if (exclusiveAspects != null && hasAnyAspect(person, exclusiveAspects))
            {
                continue;
            }
            if (!includeAdministrators && authorityService.isAdminAuthority(userNameOf(person)))
            {
                continue;
            }
            matches.add(person);
        }
        if (sortProps != null && !sortProps.isEmpty())
        {
            Collections.sort(matches, new Comparator<NodeRef>()
            {
                public int compare(NodeRef a, NodeRef b)
                {
                    for (Pair<QName, Boolean> sort : sortProps)
                    {
                        Serializable va = nodeService.getProperty(a, sort.getFirst());
                        Serializable vb = nodeService.getProperty(b, sort.getFirst());
                        int c = String.CASE_INSENSITIVE_ORDER.compare(va == null ? "" : va.toString(),
                                vb == null ? "" : vb.toString());
                        if (c != 0)
                        {
                            return Boolean.FALSE.equals(sort.getSecond()) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        List<PersonInfo> infos = new ArrayList<PersonInfo>();
        for (NodeRef person : matches)
        {
            infos.add(getPerson(person));
        }
        return ListPagingResults.page(infos, pagingRequest);
    }

    private boolean hasAnyAspect(NodeRef person, Set<QName> aspects)
    {
        for (QName aspect : aspects)
        {
            if (nodeService.hasAspect(person, aspect))
            {
                return true;
            }
        }
        return false;
    }

    /** Every word of the pattern must start one of the filter properties (case-insensitive; '*' is a wildcard). */
    private boolean matchesPattern(NodeRef person, String pattern, List<QName> filterProps)
    {
        if (pattern == null || pattern.trim().isEmpty() || "*".equals(pattern.trim()))
        {
            return true;
        }
        for (String word : pattern.trim().toLowerCase().split("\\s+"))
        {
            String regex = word.replace("*", "\u0000").replaceAll("[^\\w\\u0000]", ".").replace("\u0000", ".*") + ".*";
            boolean found = false;
            for (QName prop : filterProps)
            {
                Serializable value = nodeService.getProperty(person, prop);
                if (value != null && value.toString().toLowerCase().matches(regex))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }
}
