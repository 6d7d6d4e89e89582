// Stand-in for the repository host: evaluates Lucene / FTS queries and XPath selections over the live nodes
// (found by walking the primary child associations from the store root); results are the nodes the
// current user may read.
package stubs.repo.search;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class InMemorySearchService implements SearchService
{
    private NodeService nodeService;
    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;
    private PermissionService permissionService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    @Override
    public ResultSet query(StoreRef store, String language, String query)
    {
        SearchParameters sp = new SearchParameters();
        sp.addStore(store);
        sp.setLanguage(language);
        sp.setQuery(query);
        return query(sp);
    }

    @Override
    public ResultSet query(SearchParameters searchParameters)
    {
        String language = searchParameters.getLanguage() == null ? LANGUAGE_LUCENE
                : searchParameters.getLanguage().toLowerCase(Locale.ROOT);
        // Only the lucene and fts-alfresco languages are parsed here, and any other language
        // throws UnsupportedOperationException. The repository's search service also accepts other
        // languages, such as xpath and the CMIS query languages.
        if (!LANGUAGE_LUCENE.equals(language) && !LANGUAGE_FTS_ALFRESCO.equals(language))
        {
            throw new UnsupportedOperationException("Query language not supported: " + language);
        }
        boolean defaultAnd = searchParameters.getDefaultOperator() == SearchParameters.Operator.AND;
        Predicate<NodeRef> test = new QueryParser(searchParameters.getQuery(), this::term, defaultAnd).parse();
        int max = Integer.MAX_VALUE;
        if (searchParameters.getMaxItems() > 0)
        {
            max = searchParameters.getMaxItems();
        }
        if (searchParameters.getLimit() > 0)
        {
            max = Math.min(max, searchParameters.getLimit());
        }
        List<StoreRef> stores = searchParameters.getStores().isEmpty()
                ? Collections.singletonList(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE) : searchParameters.getStores();
        // Sort definitions and the skip count in the parameters are never read here. Hits come in
        // breadth-first tree order from the first node, whereas the repository's search service
        // sorts and skips results as requested.
        List<NodeRef> result = new ArrayList<NodeRef>();
        for (StoreRef store : stores)
        {
            for (NodeRef node : allNodes(nodeService.getRootNode(store)))
            {
                if (result.size() >= max)
                {
                    break;
                }
                if (test.test(node) && readable(node))
                {
                    result.add(node);
                }
            }
        }
        return new ListResultSet(result, nodeService);
    }

    @Override
    public List<NodeRef> selectNodes(NodeRef contextNodeRef, String xpath, Object[] parameters,
            NamespacePrefixResolver namespacePrefixResolver, boolean followAllParentLinks)
    {
        // The parameters and followAllParentLinks arguments are never read in this stub. As a
        // result, '..' always goes to the primary parent, while the repository's selectNodes
        // follows every parent link when followAllParentLinks is true.
        NamespacePrefixResolver resolver = namespacePrefixResolver == null ? namespaceService : namespacePrefixResolver;
        PathPattern pattern = new PathPattern(xpath, resolver);
        Set<NodeRef> current = new LinkedHashSet<NodeRef>();
        current.add(pattern.isAbsolute() ? nodeService.getRootNode(contextNodeRef.getStoreRef()) : contextNodeRef);
        for (PathPattern.Step step : pattern.getSteps())
        {
            if (step.anyDepth)
            {
                Set<NodeRef> expanded = new LinkedHashSet<NodeRef>();
                for (NodeRef node : current)
                {
                    expanded.addAll(allNodes(node));
                }
                current = expanded;
            }
            Set<NodeRef> next = new LinkedHashSet<NodeRef>();
            for (NodeRef node : current)
            {
                if (step.isSelf())
                {
                    next.add(node);
                }
                else if (step.isParent())
                {
                    ChildAssociationRef parent = nodeService.getPrimaryParent(node);
                    if (parent != null && parent.getParentRef() != null)
                    {
                        next.add(parent.getParentRef());
                    }
                }
                else
                {
                    for (ChildAssociationRef assoc : nodeService.getChildAssocs(node))
                    {
                        if (step.matches(assoc.getQName()))
                        {
                            next.add(assoc.getChildRef());
                        }
                    }
                }
            }
            current = next;
        }
        List<NodeRef> result = new ArrayList<NodeRef>();
        for (NodeRef node : current)
        {
            if (readable(node))
            {
                result.add(node);
            }
        }
        return result;
    }

    private boolean readable(NodeRef node)
    {
        return AuthenticationUtil.getRunAsUser() == null
                || permissionService.hasPermission(node, PermissionService.READ) == AccessStatus.ALLOWED;
    }

    /** The node and all nodes below it along primary child associations, parents before children. */
    private List<NodeRef> allNodes(NodeRef start)
    {
        List<NodeRef> result = new ArrayList<NodeRef>();
        Deque<NodeRef> queue = new ArrayDeque<NodeRef>();
        queue.add(start);
        while (!queue.isEmpty())
        {
            NodeRef node = queue.poll();
            result.add(node);
            for (ChildAssociationRef assoc : nodeService.getChildAssocs(node))
            {
                if (assoc.isPrimary())
                {
                    queue.add(assoc.getChildRef());
                }
            }
        }
        return result;
    }

    /** Association names from the store root down to the node, along primary parents. */
    private List<QName> primaryPath(NodeRef node)
    {
        List<QName> path = new ArrayList<QName>();
        ChildAssociationRef assoc = nodeService.getPrimaryParent(node);
        while (assoc != null && assoc.getParentRef() != null)
        {
            path.add(0, assoc.getQName());
            assoc = nodeService.getPrimaryParent(assoc.getParentRef());
        }
        return path;
    }

    private QName toQName(String name)
    {
        return QName.createQName(name, namespaceService);
    }

    private Predicate<NodeRef> term(String field, boolean property, boolean exact, String value)
    {
        if (property)
        {
            final QName prop = toQName(field);
            return n -> propertyMatches(nodeService.getProperty(n, prop), value, exact);
        }
        switch (field)
        {
            case "TYPE":
            {
                final QName type = toQName(value);
                return n -> dictionaryService.isSubClass(nodeService.getType(n), type);
            }
            case "EXACTTYPE":
            {
                final QName type = toQName(value);
                return n -> type.equals(nodeService.getType(n));
            }
            case "ASPECT":
            {
                final QName aspect = toQName(value);
                return n -> nodeService.getAspects(n).stream().anyMatch(a -> dictionaryService.isSubClass(a, aspect));
            }
            case "EXACTASPECT":
            {
                final QName aspect = toQName(value);
                return n -> nodeService.hasAspect(n, aspect);
            }
            case "PATH":
            {
                final PathPattern pattern = new PathPattern(value, namespaceService);
                return n -> pattern.matches(primaryPath(n));
            }
            case "ID":
                return n -> n.toString().equals(value);
            case "PARENT":
                return n -> {
                    ChildAssociationRef parent = nodeService.getPrimaryParent(n);
                    return parent != null && parent.getParentRef() != null
                            && parent.getParentRef().toString().equals(value);
                };
            case "ISUNSET":
            case "ISNULL":
            {
                final QName prop = toQName(value);
                return n -> nodeService.getProperty(n, prop) == null;
            }
            case "ISNOTNULL":
            {
                final QName prop = toQName(value);
                return n -> nodeService.getProperty(n, prop) != null;
            }
            default:
                // An unfielded term is matched against String property values only, and node
                // content is not searched. This differs from the repository's full-text search,
                // whose default field also covers content text.
                return n -> nodeService.getProperties(n).values().stream()
                        .anyMatch(v -> v instanceof String && propertyMatches(v, value, false));
        }
    }

    private static boolean propertyMatches(Serializable propertyValue, String value, boolean exact)
    {
        if (propertyValue == null)
        {
            return false;
        }
        if (propertyValue instanceof Collection)
        {
            for (Object element : (Collection<?>) propertyValue)
            {
                if (element != null && valueMatches(asString(element), value, exact))
                {
                    return true;
                }
            }
            return false;
        }
        return valueMatches(asString(propertyValue), value, exact);
    }

    private static String asString(Object value)
    {
        if (value instanceof Date)
        {
            return java.time.Instant.ofEpochMilli(((Date) value).getTime()).toString();
        }
        return value.toString();
    }

    /**
     * Exact ('=') compares the whole value. Otherwise the comparison ignores case, a value with '*' or '?'
     * is a wildcard pattern over the whole value or one of its words, and a plain value matches the whole
     * value or a run of its words.
     */
    private static boolean valueMatches(String actual, String wanted, boolean exact)
    {
        if (exact)
        {
            return actual.equals(wanted);
        }
        if (actual.equalsIgnoreCase(wanted))
        {
            return true;
        }
        List<String> words = words(actual);
        if (wanted.contains("*") || wanted.contains("?"))
        {
            StringBuilder regex = new StringBuilder();
            for (char c : wanted.toCharArray())
            {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            if (pattern.matcher(actual).matches())
            {
                return true;
            }
            for (String word : words)
            {
                if (pattern.matcher(word).matches())
                {
                    return true;
                }
            }
            return false;
        }
        List<String> phrase = words(wanted);
        if (phrase.isEmpty())
        {
            return false;
        }
        return Collections.indexOfSubList(words, phrase) >= 0;
    }

    private static List<String> words(String text)
    {
        List<String> words = new ArrayList<String>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
        {
            if (!word.isEmpty())
            {
                words.add(word);
            }
        }
        return words;
    }
}
